/*
 * Handles the confirm button of the alert shown for a scan result with message type "0". It
 * dismisses the dialog. For the student role it stores moveUrl and urlType as the activity result
 * and then calls the handler's a(); for other roles it calls e() and then b().
 */
package app.scan.result;

import android.content.DialogInterface;

public class ResultDialogClickListener implements DialogInterface.OnClickListener {
    public final ScanResultHandler.ResultFetchTask owner;
    public final String moveUrl;
    public final String urlType;

    public ResultDialogClickListener(ScanResultHandler.ResultFetchTask owner, String moveURL, String urlType) {
        this.owner = owner;
        this.moveUrl = moveURL;
        this.urlType = urlType;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // ScanConfig.role starts as an empty string, so an unset role takes the non-student
        // branch.
        if(ScanConfig.role.equals("student")){
            ScanResultHandler.finishWithResult(owner.getHandler(), moveUrl, urlType);
            owner.getHandler().a();
        }else{
            owner.getHandler().e();
            owner.getHandler().b();
        }
    }
}
