/*
 * A dialog that back or an outside touch cannot dismiss. It shows the access layout at the width
 * and height given to the constructor, and its access button is wired to accessListener.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.calvaria.si_eduapp.R;

public class AccessDialog extends Dialog {
    public int width;
    public int height;
    /**
     * Read only in onCreate, so it must be assigned before the dialog is first shown; a later
     * change does not reach the button.
     */
    public View.OnClickListener accessListener;

    public AccessDialog(Context context, int width, int height) {
        super(context);
        this.setCancelable(false);
        this.width = width;
        this.height = height;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_access_layout);

        //Dialog 사이즈 조절 하기
        getWindow().setLayout(width, height);

        findViewById(R.id.access_btn).setOnClickListener(accessListener);
    }


}
