package com.e_i.apiretaillibrary.parserUtils

import android.app.Application
import android.content.res.Resources

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        // Set here before any reader; an earlier read throws UninitializedPropertyAccessException.
        App.instance = this
        App.resource = this.resources
    }

    companion object {

        /*
        * Static application instance and its resources, set in onCreate
        * */

        lateinit var instance: Application

        lateinit var resource: Resources
    }
}
