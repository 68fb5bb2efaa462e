/*
 * Looks up a phone number for a contact name on a background thread and delivers it through
 * onReceive on the UI thread. A null context or a name without text short-circuits to null, so
 * onReceive must handle null as well as whatever ContactUtil returns.
 */
package com.fennotra.react.android.async;

import android.content.Context;
import android.os.AsyncTask;

import com.fennotra.react.android.ContactUtil;
import com.fennotra.react.android.StringUtils;

public abstract class GetWhatsAppContactPhone extends AsyncTask<String, Void, String> {
    private Context context;
    private String name;

    public GetWhatsAppContactPhone(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    @Override
    protected String doInBackground(String... strings) {
        if(this.context == null) return null;

        if (!StringUtils.hasText(this.name)) return null;

        return ContactUtil.getWhatsAppContactPhoneWithName(this.context, this.name);
    }

    @Override
    protected void onPostExecute(String phone) {
        onReceive(phone);
    }

    public abstract void onReceive(String phone);
}
