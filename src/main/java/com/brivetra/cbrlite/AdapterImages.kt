/*
 * Supplies a RecyclerView with listSize full-screen zoomable TouchImageView pages and decides, per
 * touch, whether a page or its scrolling parent gets the gesture. Every touch first passes through
 * one shared GestureDetector, whose single-tap handler flips optview and the companion visibility
 * flag together. The touch listener then blocks or releases parent interception from the finger
 * count, the directions the image can still scroll and the slope of each move, so nearly
 * horizontal drags at an edge or on an unzoomed page become page swipes. Binding resets zoom,
 * shows a placeholder and hands the holder to the reader context's UnrarTask for that position.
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
import kotlin.math.abs

class AdapterImages(private val listSize: Int, val con: Context, optview : View) :
    RecyclerView.Adapter<AdapterImages.ViewHolder>() {
    /**
     * One detector serves every page this adapter creates, and the state it toggles lives in the
     * companion, so taps on any page share it.
     */
    val mDetector = GestureDetector(con, MyGestureListener(optview))

    // Toggles the given view between shown and gone on a single tap
    class MyGestureListener:
        GestureDetector.SimpleOnGestureListener {
        // The view shown or hidden by a confirmed single tap; its current visibility is never
        // read, only the companion flag.
        val optview : View
        constructor(optview : View) : super() {
            this.optview = optview
        }

        // The flag starts at 1, so the first confirmed tap hides optview and stores 0, and the
        // next shows it and stores 1.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (com.brivetra.cbrlite.AdapterImages.visibility == 0) {
                optview.visibility = View.VISIBLE
                com.brivetra.cbrlite.AdapterImages.visibility = 1
            } else {
                optview.visibility = View.GONE
                com.brivetra.cbrlite.AdapterImages.visibility = 0
            }
            return true
        }

        // The touch listener discards what mDetector.onTouchEvent returns, so this value does not
        // decide whether a page consumes the event.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

    }
    override fun getItemCount(): Int {
        return listSize
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AdapterImages.ViewHolder {
        // The page is inflated against the parent but not attached, then given MATCH_PARENT params
        // so it fills the RecyclerView.
        val imagePlace = LayoutInflater.from(parent.context)
            .inflate(R.layout.imgholder, parent, false) as TouchImageView
        imagePlace.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        var xdis: Float
        var ydis: Float
        var tanTheta: Float
        // Captured per page: lastx/lasty hold the previous touch point, and scroll1/scroll2 record
        // that the image could scroll right/left earlier in the gesture; the scroll flags are
        // cleared on ACTION_UP.
        var lastx = 0f
        var lasty = 0f
        var scroll1 = 0
        var scroll2 = 0
        // Decides whether the parent may intercept the gesture (page swipe) or the zoomed image keeps it
        imagePlace.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Every event reaches the tap detector first, whatever the listener returns below.
                mDetector.onTouchEvent(event)
                // With two or more fingers, DOWN and MOVE block interception and return false, so
                // TouchImageView's own handler performs the pinch zoom.
                if(event.pointerCount>=2){
                    when(event.getAction()){
                        MotionEvent.ACTION_DOWN -> {
                            parent.requestDisallowInterceptTouchEvent(true)
                            return false
                        }
                        MotionEvent.ACTION_MOVE -> {
                            parent.requestDisallowInterceptTouchEvent(true)
                            return false
                        }
                        MotionEvent.ACTION_UP -> {
                            parent.requestDisallowInterceptTouchEvent(false)
                            scroll1=0
                            scroll2=0
                            return true
                        }
                        else -> {
                            return true
                        }
                    }
                }
                // The image is zoomed with room on both sides, so it keeps the gesture and, by
                // returning false, pans itself.
                if (imagePlace.canScrollHorizontally(1) && imagePlace.canScrollHorizontally(-1)) {
                    when (event.getAction()) {
                        MotionEvent.ACTION_DOWN -> {
                            parent.requestDisallowInterceptTouchEvent(true)
                            if (imagePlace.canScrollHorizontally(1)) {
                                scroll1 = 1
                            }
                            if (imagePlace.canScrollHorizontally(-1)) {
                                scroll2 = 1
                            }
                            return false
                        }
                        MotionEvent.ACTION_MOVE -> {
                            parent.requestDisallowInterceptTouchEvent(true)
                            if (imagePlace.canScrollHorizontally(1)) {
                                scroll1 = 1
                            }
                            if (imagePlace.canScrollHorizontally(-1)) {
                                scroll2 = 1
                            }
                            return false
                        }
                        MotionEvent.ACTION_UP ->{
                            parent.requestDisallowInterceptTouchEvent(false)
                            scroll1=0
                            scroll2=0
                            return true
                        }
                        else -> {
                            return true
                        }
                    }
                }
                // Unzoomed, there is nothing to pan: moves return true, so TouchImageView never
                // sees them and the listener only judges their direction.
                if (!imagePlace.canScrollHorizontally(1) && !imagePlace.canScrollHorizontally(-1)) {
                    when (event.getAction()) {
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
                            // Slope of the last step, for example dx=-30 and dy=10 give 0.333,
                            // below 0.363, so the parent may take it as a page swipe; a step with
                            // dx=0 gives an infinite or NaN slope and the parent stays blocked.
                            tanTheta = ydis / xdis
                            if (abs(tanTheta) < 0.363) {
                                parent.requestDisallowInterceptTouchEvent(false)
                            }
                            return true
                        }

                        MotionEvent.ACTION_UP ->{
                            lastx = 0f
                            parent.requestDisallowInterceptTouchEvent(false)
                            scroll1=0
                            scroll2=0
                            return true
                        }
                        else -> {
                        }
                    }
                } else {
                    // Reached only when the image can scroll in exactly one direction, meaning it
                    // sits at an edge, because the both-ways branch above always returns.
                    when (event.getAction()) {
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
                            tanTheta = ydis / xdis
                            // A near-horizontal leftward step releases the parent only if scroll1
                            // stayed 0 during this gesture, and a rightward one only if scroll2
                            // did; so a drag that began at the edge swipes pages, while one that
                            // began mid-image stops at the edge.
                            if (abs(tanTheta) < 0.3 && xdis < 0 && scroll1 == 0) {
                                parent.requestDisallowInterceptTouchEvent(false)
                            } else if (abs(tanTheta) < 0.3 && xdis > 0 && scroll2 == 0) {
                                parent.requestDisallowInterceptTouchEvent(false)
                            }
                            return true
                        }
                        MotionEvent.ACTION_UP -> {
                            lastx = 0f
                            parent.requestDisallowInterceptTouchEvent(false)
                            scroll1=0
                            scroll2=0
                            return true
                        }
                        else -> {
                        }
                    }
                }
                // Actions not matched in the unzoomed and edge branches end here and are consumed.
                return true
            }
        })

       return ViewHolder(imagePlace)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        System.gc()
        // Clearing zoom and showing the ldr placeholder stops a recycled holder from keeping the
        // previous page's zoom or image.
        holder.imagePlace.resetZoom()
        holder.imagePlace.setImageResource(R.drawable.ldr)
        // con must be a reader or this cast throws ClassCastException; the task for this position
        // receives the holder itself.
        val reader = con as reader
        reader.UnrarTask(position).execute(holder)
    }

    /**
     * Item ids are the positions themselves.
     */
    override fun getItemId(position: Int): Long {return position.toLong()}

    /**
     * Every page uses the same holder type.
     */
    override fun getItemViewType(position: Int): Int {return 0}

    class ViewHolder(val imagePlace: TouchImageView) : RecyclerView.ViewHolder(imagePlace)

    /**
     * 1 means optview is shown; as a companion field it is shared by all adapter instances and
     * their listeners.
     */
    companion object { var visibility = 1 }
}
