/*
 * Realm record pairing an archive path with its last-opened time.
 */
package com.brivetra.cbrlite

import io.realm.RealmObject

open class rsave(var name: String="",var t: Long = 0) : RealmObject()
