/*
 * Opens a date picker for the birth date, prefilled from PopupActivity's stored fields, or with 1
 * January 2000 when all three are zero. The sign map is not read here. PopupDateSetListener reads
 * it through this listener once a date is chosen.
 */
package com.zennetro.moodthememanager;

import android.app.DatePickerDialog;
import android.view.View;

import java.util.LinkedHashMap;

class PopupBirthdayClickListener implements View.OnClickListener {

    final PopupActivity activity;
    final LinkedHashMap signMap;
    PopupBirthdayClickListener(PopupActivity activity, LinkedHashMap astroMap)
    {
        this.activity = activity;
        signMap = astroMap;
    }

    @Override
    public void onClick(View v) {
        int day, month, year;
        if(activity.birthDay != 0 || activity.birthMonth!= 0 || activity.birthYear!= 0)
        {
            day = activity.birthDay;
            // birthMonth is stored 1-based, the picker expects 0-based
            month = activity.birthMonth > 0 ? activity.birthMonth - 1 : 0;
            year = activity.birthYear;
        }
        else
        {
            day = 1;
            month = 0;
            year = 2000;
        }
        DatePickerDialog picker = new DatePickerDialog(PopupActivity.instance,new PopupDateSetListener(this), year,month,day);
        picker.setTitle(R.string.select_birth_date);
        picker.show();
    }
}
