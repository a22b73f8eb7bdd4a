/*
 * Shows the bind-phone dialog, whose layout, style and views are looked up by name in the host
 * app's resources. Its buttons send the phone, code and user through NB's auth-code and
 * bind-mobile requests, and they hand every answer on to the caller's NBResult.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBResult;

import java.util.Map;

/**
 * The bind-phone dialog: asks for an auth code for a mobile, then binds it to the logged-in user.
 */
class NBBindPhone {
    private Activity mContext;

    NBBindPhone(Activity context) {
        mContext = context;
    }

    /**
     * The dialog is built fresh on each call and its listeners capture the given result, so
     * answers go to the caller of that call.
     */
    void start(final String pfUid, String nbToken, final NBResult result) {
        // Every view is found by name, so the host app must ship a dialog_trans style, an
        // nb_bind_phone layout and each nb_bind_ id used here.
        final Dialog dialog = new Dialog(mContext, NBResFinder.getId(mContext, "style", "dialog_trans"));
        dialog.setContentView(NBResFinder.getId(mContext, "layout", "nb_bind_phone"));
        final EditText mobile = dialog.findViewById(NBResFinder.getId(mContext, "id", "nb_bind_mobile"));
        final EditText code = dialog.findViewById(NBResFinder.getId(mContext, "id", "nb_bind_code"));
        dialog.findViewById(NBResFinder.getId(mContext, "id", "nb_bind_getcode")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked after trimming; the number's format is left to the
                // server.
                if (mobile.getText().toString().trim().isEmpty()) {
                    Toast.makeText(mContext, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // popup_style is sent as "1"; the 600 or 601 answer goes straight to result and
                // the dialog stays open either way.
                NB.getInstance().getAuthCode(mobile.getText().toString().trim(), "1", result);
            }
        });
        dialog.findViewById(NBResFinder.getId(mContext, "id", "nb_bind_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mobile.getText().toString().trim().isEmpty() || code.getText().toString().trim().isEmpty()) {
                    Toast.makeText(mContext, "请输入手机号和验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // pfUid is what is sent as the openid parameter of the bind request.
                NB.getInstance().bindMobile(mobile.getText().toString().trim(), code.getText().toString().trim(), pfUid, new NBResult() {
                    @Override
                    public void onResult(int code, Map<String, String> data) {
                        // Only a successful 610 closes the dialog; on 611 it stays open so the
                        // user can fix the code and submit again.
                        if (code == 610) {
                            dialog.dismiss();
                        }
                        result.onResult(code, data);
                    }
                });
            }
        });
        dialog.findViewById(NBResFinder.getId(mContext, "id", "nb_bind_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing sends nothing to result, so the caller gets no code when the user gives
                // up.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
