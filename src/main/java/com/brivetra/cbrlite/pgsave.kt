/*
 * Realm-stored record of string d and integer p; defaults allow no-argument construction.
 */
package com.brivetra.cbrlite

import io.realm.RealmObject

open class pgsave(
    var d: String = "",
    var p: Int = 0
) : RealmObject()
