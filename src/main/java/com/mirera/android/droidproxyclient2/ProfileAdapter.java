/*
 * Builds the rows of the profile list shown in a spinner and its dropdown, and runs profile
 * deletion and editing from icons on each row. getView and getDropDownView both go through
 * initView, which fills in the name, picks the text colour and hides the icons on the fixed action
 * rows. Deleting goes through a confirmation dialog whose OK handler removes the item and saves
 * the list. It then passes the deleted name, file name and position to VPNOnOffActivity through
 * static fields and posts a message to its handler. Editing sets a static flag on VPNOnOffActivity
 * and opens PickAppsActivity with the row position.
 */
package com.mirera.android.droidproxyclient2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public class ProfileAdapter extends ArrayAdapter<ProfileItem> {
    private Context context;
    /**
     * The same list is passed to ArrayAdapter; getCount and the delete dialog read and change it
     * directly.
     */
    private ArrayList<ProfileItem> currentList;
    private AlertDialog messageDialog;
    /**
     * Item of the row bound most recently; every initView call shares it, so it changes whenever
     * any row is bound.
     */
    ProfileItem currentItem = null;
    public ProfileAdapter(Context context, ArrayList<ProfileItem> list) {
        // Layout resource 0 is passed because initView inflates profile_spinner_row itself rather
        // than using a default row view.
        super(context, 0, list);
        this.context = context;
        currentList= list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public boolean isEnabled(int position) {
        // Index 2 can't be selected while VPNOnOffActivity.isDeletionActive is false; the dialog's
        // OK handler sets it true, which makes that row selectable.
        if(!VPNOnOffActivity.isDeletionActive && position == 2) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled and a convertView is reused as is, so the text, colour, visibility and
        // listeners below are set again on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.profile_spinner_row, parent, false
            );
        }
        TextView textViewName = convertView.findViewById(R.id.text_view_name);
        ImageView deleteIcon = convertView.findViewById(R.id.delete_icon_spinnner);
        ImageView edit = convertView.findViewById(R.id.edit_spinnner);


            int count = getCount();
            // When position is not below getCount, currentItem keeps its old value and the row
            // shows the item bound before it.
            if(position < count) {
                currentItem = getItem(position);
            }


        if(currentItem != null) {
            textViewName.setText(currentItem.getProfileName());


            // Only the label equal to the undo_deletion string resource changes colour with
            // isDeletionActive: grey while it is false and the normal text colour once it is true;
            // every other label uses the normal colour.
            if(currentItem.getProfileName().equals(context.getResources().getString(R.string.undo_deletion))){
                if(!VPNOnOffActivity.isDeletionActive){
                    textViewName.setTextColor(context.getResources().getColor(R.color.grey));
                }else{
                    textViewName.setTextColor(context.getResources().getColor(R.color.textColor));
                }
            }else {
                textViewName.setTextColor(context.getResources().getColor(R.color.textColor));
            }

            // Labels are matched exactly. The three literal action labels get no edit or delete
            // icon, and any other name, prebuilt profiles included, shows both.
            switch (currentItem.getProfileName()) {
                case "+ Create Profile":
                case "Undo Deletion":
                case "Select/Create a Profile":
                    deleteIcon.setVisibility(View.GONE);
                    edit.setVisibility(View.GONE);
                    break;
                default:
                    deleteIcon.setVisibility(View.VISIBLE);
                    edit.setVisibility(View.VISIBLE);
                    break;
            }


            // Freezes the item for this row's listener, since the next row bound overwrites the
            // currentItem field.
            ProfileItem finalCurrentItem = currentItem;
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order. A prebuilt profile name without the gold subscription
                    // opens the subscription dialog, and a service_status of 0 shows a retry
                    // toast. Only when neither holds does the confirmation dialog open for this
                    // position.
                    if(!DroidProxyActivity.isGoldTierSubscribed &&
                    VPNOnOffActivity.prebuiltProfileNameList.contains(finalCurrentItem.getProfileName())) {
                        VPNOnOffActivity.getInstance().subscriptionDialog("Auto Populated Profiles Delete is available only with subscription. Would you like to subscribe?",context,"gold_susbcription");
                    } else if(DroidProxyActivity.service_status == 0){
                        Toast.makeText(VPNOnOffActivity.getInstance(),
                                R.string.toast_retry, Toast.LENGTH_LONG).show();
                    } else {
                        MessageDialog(String.format("Delete %s profile?", finalCurrentItem.getProfileName()),
                                VPNOnOffActivity.getInstance(),position, finalCurrentItem.getProfileName());
                    }
                }
            });
        }

        // Set even when currentItem is null; the click looks the item up again with
        // getItem(position) instead of using the frozen item.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if(!DroidProxyActivity.isGoldTierSubscribed &&  VPNOnOffActivity.prebuiltProfileNameList
                            .contains(getItem(position).getProfileName())) {
                        // Prebuilt profiles can only be edited with a subscription
                    } else if(DroidProxyActivity.service_status == 0){
                        Toast.makeText(VPNOnOffActivity.getInstance(),
                                R.string.toast_retry, Toast.LENGTH_LONG).show();
                    } else {
                        // The flag is set before the activity is started, together with
                        // EDIT_POSITION holding the row index.
                        VPNOnOffActivity.isEditFromExistingProfile = true;
                        Intent i = new Intent(VPNOnOffActivity.getInstance(),PickAppsActivity.class);
                        i.putExtra("EDIT_POSITION",position);
                        context.startActivity(i);
                    }
            }
        });




        return convertView;
    }


    /**
     * Shows the delete profile confirmation dialog.
     */
    private void MessageDialog(String msg, Activity activity, int position, String profileName) {

        // Each call replaces the messageDialog field, and the CANCEL button dismisses whatever
        // dialog that field holds.
        messageDialog = new AlertDialog.Builder(activity)
                .create();

        messageDialog.setMessage(msg);
        messageDialog.setCancelable(true);
        messageDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Works on the position captured when the row was bound. With list [A, B,
                        // C] and position 1, B is removed, [A, C] is saved under the key
                        // profileList, and profile name B gives file name B_file.dat.
                        VPNOnOffActivity.isDeletionActive = true;
                        currentList.remove(position);
                        final String deletedProfileFileName = profileName + "" +
                                "_file.dat";
                        VPNOnOffActivity.saveArrayList(currentList, "profileList",
                                VPNOnOffActivity.getInstance());
                        // The static fields are filled before the delete_profile message is
                        // posted, so they are already set when the handler reads them.
                        VPNOnOffActivity.deleteProfileName = profileName;
                        VPNOnOffActivity.deleteProfileFileName = deletedProfileFileName;
                        VPNOnOffActivity.deleteProfilePosition = position;
                        VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.delete_profile);
                        ProfileAdapter.this.notifyDataSetChanged();
                    }
                });
        messageDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        messageDialog.dismiss();
                    }
                });
            // For an activity that is finishing, the dialog is built but never shown.
            if(!activity.isFinishing()) {
                messageDialog.show();
            }
        }
}
