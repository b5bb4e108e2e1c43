/*
 * At process start, initializes Api, then Kladd, with this application.
 */
package com.elvador.befaring

import android.app.Application

class BefaringApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Api.start(this)
        Kladd.start(this)
    }
}
