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
        parent.t.birthDay = dayOfMonth;
        // Picker months are 0-based; birthMonth is stored 1-based.
        parent.t.birthMonth = month +1;
        parent.t.birthYear = year;
        parent.t.birthSign="";
        // Encodes the date as month*100 + day, so 14 March gives 314 and dates compare in calendar
        // order.
        int totalValue = parent.t.birthDay + 100 * parent.t.birthMonth;
        // Takes the first key not below totalValue, so signMap must have Integer keys in ascending
        // order; past the last key birthSign stays empty.
        for(Object o : parent.signMap.entrySet()){
            Map.Entry t2 = (Map.Entry)o;
            int checkValue = (Integer)t2.getKey();
            if(totalValue<=checkValue){
                parent.t.birthSign = (String)t2.getValue();
                break;
            }
        }
        parent.t.showBirthDate();
        SurfaceThemeManager.setBirthSign(parent.t.birthSign);
        //Local data write
        JSONObject jsonObject = parent.t.readConfig();

        try {
            // Other keys of an existing config are kept; only "birthday" is replaced.
            if(jsonObject==null){
                jsonObject= new JSONObject();
            }

            JSONObject birthObject = new JSONObject();

            birthObject.put("day",parent.t.birthDay);
            birthObject.put("month",parent.t.birthMonth);
            birthObject.put("year",parent.t.birthYear);
            birthObject.put("sign",parent.t.birthSign);

            jsonObject.put("birthday", birthObject);

            parent.t.writeConfig(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
