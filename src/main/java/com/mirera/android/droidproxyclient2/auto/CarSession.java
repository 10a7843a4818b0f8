/*
 * Gives each car session a new CarScreen, built with that session's car context, as its first
 * screen.
 */
package com.mirera.android.droidproxyclient2.auto;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.Screen;
import androidx.car.app.Session;

class CarSession extends Session {
    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        return new CarScreen(getCarContext());
    }
}
