package com.meldavo.licenses;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.main.BaseFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseFragment extends BaseFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.license_fragment_layout, container, false);

        try{

        List<LicenseItem> items = parseLicenseItems(readJsonFromRaw(getActivity(), R.raw.licenses));
        StringBuilder builder = new StringBuilder("");

        for(LicenseItem item : items){
            builder.append(item.getTitle()+"\n\n");
            builder.append("Copyright (C) "+item.getCopyright()+"\n\n");
            builder.append(item.getText()+"\n\n\n\n");
        }

        ((TextView)view.findViewById(R.id.license_text)).setText(builder.toString());

        }catch (Exception e){
            e.printStackTrace();
        }

        // Asks the activity to rebuild its options menu for this screen.
        getActivity().supportInvalidateOptionsMenu();

        return view;
    }

    @Override
    public void onResume() {

        if (isTitleUpdateAllowed())
            getActivity().setTitle("Licenses");

        super.onResume();
    }

    /**
     * Copies the resource into memory one byte at a time and decodes it with the platform default
     * charset. On an IOException it returns whatever bytes were read so far, which may be an empty
     * string.
     */
    public static String readJsonFromRaw(Context mContext, int resId) {
        InputStream stream = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {

          stream = mContext.getResources().openRawResource(resId);
          int b2;

          while ((b2 = stream.read()) != -1) {
            baos.write(b2);
          }

          stream.close();

        } catch (IOException e) {
          e.printStackTrace();
        }

        return baos.toString();
    }

    public static ArrayList<LicenseItem> parseLicenseItems(String jsonPayload) throws Exception {

        ArrayList<LicenseItem> list = new ArrayList<LicenseItem>();

        if (!TextUtils.isEmpty(jsonPayload)) {

        JSONObject jsonObject = new JSONObject(jsonPayload);

        JSONArray jsonArray = jsonObject.getJSONArray("licences");
        // skipping first element
        JSONArray entitiesArray = new JSONArray();
        // Example: an array of four elements yields three items, from indexes 1 to 3.
        for (int i = 1; i < jsonArray.length(); i++)
          entitiesArray.put(jsonArray.get(i));

        for (int i = 0; i < entitiesArray.length(); i++) {
          jsonObject = entitiesArray.getJSONObject(i);

          String title = jsonObject.getString("title");
          String copyright = jsonObject.getString("copyright");
          String text = jsonObject.getString("text");

          LicenseItem item = new LicenseItem(title, copyright, text);
          list.add(item);

        }

        }

    return list;
    }


}
