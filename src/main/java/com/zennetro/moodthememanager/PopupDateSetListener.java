/*
 * Receives the date chosen in the birthday picker, stores it on PopupActivity and looks up the
 * matching sign in the birthday listener's map. It then updates the display and
 * SurfaceThemeManager before reading, changing and writing back the config.
 */
package com.zennetro.moodthememanager;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.zennetro.moodthememanager.Utils.SurfaceThemeManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PopupDateSetListener implements DatePickerDialog.OnDateSetListener {

    final PopupBirthdayClickListener parent;
    PopupDateSetListener(PopupBirthdayClickListener listener)
    {
        parent = listener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        parent.activity.birthDay = dayOfMonth;
        // DatePicker months are 0-based; the stored month is 1-based, and
        // PopupBirthdayClickListener converts it back.
        parent.activity.birthMonth = month +1;
        parent.activity.birthYear = year;
        parent.activity.birthSign="";
        // Encodes the date as month*100+day so that dates compare in calendar order; for example,
        // 21 March gives 3*100+21 = 321. The first entry whose key is at least this value gives
        // the sign, so the map's keys must be in ascending order. If no key is large enough,
        // birthSign stays empty.
        int totalValue = parent.activity.birthDay + 100 * parent.activity.birthMonth;
        for(Object o : parent.signMap.entrySet()){
            Map.Entry t2 = (Map.Entry)o;
            int checkValue = (Integer)t2.getKey();
            if(totalValue<=checkValue){
                parent.activity.birthSign = (String)t2.getValue();
                break;
            }
        }
        parent.activity.showBirthDate();
        SurfaceThemeManager.setBirthSign(parent.activity.birthSign);
        //Local data write
        JSONObject jsonObject = parent.activity.readConfig();

        try {
            // A null config is replaced by a new object, so the birthday is still written.
            if(jsonObject==null){
                jsonObject= new JSONObject();
            }

            JSONObject birthObject = new JSONObject();

            birthObject.put("day",parent.activity.birthDay);
            birthObject.put("month",parent.activity.birthMonth);
            birthObject.put("year",parent.activity.birthYear);
            birthObject.put("sign",parent.activity.birthSign);

            jsonObject.put("birthday", birthObject);

            parent.activity.writeConfig(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
