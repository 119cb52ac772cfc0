/*
 * Shows a fixed number of zoomable image pages in a RecyclerView. Binding a page shows a
 * placeholder, then starts the context's UnZipTask for that position. Each created view gets a
 * touch listener that first passes every event to a shared gesture detector. The listener then
 * decides whether the parent may intercept the gesture or the image keeps it, using finger count,
 * horizontal scrollability and the slope of each move.
 */
package com.brivetra.cbrlite

import android.content.Context
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ortiz.touchview.TouchImageView

class Zip_Adpr (private val size: Int, var con: Context, optview : View): RecyclerView.Adapter<Zip_Adpr.ViewHolder>() {

    //Active mode variables
    private val mDetector : GestureDetector = GestureDetector(con,AdapterImages.MyGestureListener(optview))
    //Active mode variables

    class ViewHolder(val imagePlace : TouchImageView) : RecyclerView.ViewHolder(imagePlace)

    /**
     * The page count is fixed when the adapter is built.
     */
    override fun getItemCount(): Int = size

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * There is a single view type, so any recycled holder fits any position.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The cast requires the layout's root to be a TouchImageView, else it throws
        // ClassCastException.
        val newView = LayoutInflater.from(parent.context).inflate(R.layout.imgholder,parent,false) as TouchImageView
        newView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        //Active mode stuff
        var scroll1 = 0
        var scroll2 = 0
        var lastx = 0f
        var lasty = 0f
        var xdis = 0f
        var ydis = 0f
        var tanTheta = 0f
        newView.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                mDetector.onTouchEvent(event)
                // Two or more fingers mean a pinch, so the parent is blocked and zoom is kept.
                if (event.pointerCount>=2) {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN ,MotionEvent.ACTION_MOVE -> {
                            parent.requestDisallowInterceptTouchEvent(true)
                            // not consumed, so the TouchImageView handles the event itself
                            return false
                        }
                        MotionEvent.ACTION_UP -> {
                            parent.requestDisallowInterceptTouchEvent(false)
                            scroll1 = 0
                            scroll2 = 0
                        }
                    }
                    // Returning true consumes the event, so the TouchImageView's own handling does
                    // not run.
                    return true
                } else if (v!!.canScrollHorizontally(1) && newView.canScrollHorizontally(-1)){
                    when(event.action){
                        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->{
                            parent.requestDisallowInterceptTouchEvent(true)
                            // Both checks hold in this branch, so both flags become 1.
                            if (v.canScrollHorizontally(1)) {
                                scroll1 = 1
                            }
                            if (v.canScrollHorizontally(-1)) {
                                scroll2 = 1
                            }
                            return false
                        }
                        MotionEvent.ACTION_UP ->{
                            parent.requestDisallowInterceptTouchEvent(false)
                            scroll1 = 0
                            scroll2 = 0
                        }
                    }
                    return true
                } else if (!v.canScrollHorizontally(1) && !newView.canScrollHorizontally(-1)){
                    when(event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            lastx = event.x
                            lasty = event.y
                            parent.requestDisallowInterceptTouchEvent(true)
                            return false
                        }
                        MotionEvent.ACTION_MOVE -> {
                            xdis = event.x - lastx
                            ydis = event.y - lasty
                            lastx = event.x
                            lasty = event.y
                            // A vertical step (xdis 0) gives Infinity or NaN, neither below the
                            // threshold, so the parent stays blocked.
                            tanTheta = ydis/xdis
                            // Example: xdis 30, ydis 10 gives 0.333, which is below 0.363, so the
                            // parent may take the swipe.
                            if (Math.abs(tanTheta) < 0.363) {
                                parent.requestDisallowInterceptTouchEvent(false)
                            }
                        }
                        MotionEvent.ACTION_UP -> {
                            lastx = 0f
                            parent.requestDisallowInterceptTouchEvent(false)
                            scroll1 = 0
                            scroll2 = 0
                        }
                    }
                    return true
                } else {
                    when(event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            lastx = event.x
                            lasty = event.y
                            parent.requestDisallowInterceptTouchEvent(true)
                            return false
                        }
                        MotionEvent.ACTION_MOVE -> {
                            xdis = event.x - lastx
                            ydis = event.y - lasty
                            lastx = event.x
                            lasty = event.y
                            tanTheta = ydis/xdis
                            when {
                                // A leftward drag (xdis < 0) is released only if right-scroll was
                                // never recorded this gesture. Example: xdis -40, ydis 8 gives 0.2
                                // < 0.3.
                                Math.abs(tanTheta) < 0.3 && xdis < 0 && scroll1==0 -> {
                                    parent.requestDisallowInterceptTouchEvent(false)
                                }
                                Math.abs(tanTheta) < 0.3 && xdis > 0 && scroll2==0 -> {
                                    parent.requestDisallowInterceptTouchEvent(false)
                                }
                            }
                        }
                        // Clearing the flags lets the next gesture start fresh.
                        MotionEvent.ACTION_UP -> {
                            lastx = 0f
                            parent.requestDisallowInterceptTouchEvent(false)
                            scroll1 = 0
                            scroll2 = 0
                        }
                    }
                    return true
                }
            }

        })
        //Active mode stuff

        return ViewHolder(newView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // A recycled holder may keep the previous page's zoom, so zoom is reset before the
        // placeholder shows.
        holder.imagePlace.resetZoom()
        holder.imagePlace.setImageResource(R.drawable.ldr)

        // The context must be a ZipRd or the cast throws; the task is given the holder.
        val rd = con as ZipRd
        rd.UnZipTask(position, con).execute(holder)

    }

}
