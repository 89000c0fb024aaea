/*
 * An exception that can show its toString text to the user as a short toast.
 */
package com.teldetec.sixsense.shared.model.utils;

import android.content.Context;
import android.widget.Toast;

public class ShowableException extends Exception{

    public void notifyUserWithToast(Context context){
        Toast.makeText(context,this.toString(),Toast.LENGTH_SHORT).show();
    }
}
