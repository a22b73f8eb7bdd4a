/*
 * Declares the calls a game makes into the SDK. The first group covers setup with a Context and an
 * NBResult listener, then account and payment actions, the server and role report, and phone
 * binding. The second group is the Activity lifecycle callbacks, which the game forwards one for
 * one. Every action returns void except isExitGame, so outcomes come back through the NBResult
 * given at setup.
 */
package com.belsano.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Map;

/**
 * What a game calls on the SDK facade.
 */
public interface BELSANOInterface {
    void registerListener(Context context, NBResult result);

    void init(Context context, NBResult result);

    void NBApplicationInit(Context context);

    void login();

    void submitServerAndRole(NBServerRoleSubmitTypes actionType, Map<String, String> extraData);

    void pay(NBPayInfo payInfo);

    void logout();

    void switchAccount();

    void exit();

    boolean isExitGame();

    void bindPhone();

    void onStart();

    void onRestart();

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();

    void finish();

    void onNewIntent(Intent intent);

    void onAttachedToWindow();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration config);

    void onWindowFocusChanged(boolean hasFocus);

    void onSaveInstanceState(Bundle outState);
}
