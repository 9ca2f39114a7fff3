/*
 * Renders one guide page: it picks an image from the page index in its arguments, and on the last
 * page it reveals a start button that opens LoginActivity.
 */
package com.galvotec.epos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class GuideFragment extends Fragment {

    /**
     * Public no-argument constructor the framework needs to recreate the fragment; all per-page
     * state comes through arguments.
     */
    public GuideFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, null);
        Button btnStart = (Button) view.findViewById(R.id.btn_start);
        ImageView ivGuide = (ImageView) view.findViewById(R.id.iv_guide);
        // Requires the "view_pager_current_item" argument that GuideActivity sets; if it is
        // missing, unboxing null throws, and an index outside 0 to 4 keeps the layout's own image.
        int position = (Integer) getArguments().get("view_pager_current_item");
        switch (position) {
            case 0:
                ivGuide.setImageResource(R.drawable.welcome1);
                break;
            case 1:
                ivGuide.setImageResource(R.drawable.welcome2);
                break;
            case 2:
                ivGuide.setImageResource(R.drawable.welcome3);
                break;
            case 3:
                ivGuide.setImageResource(R.drawable.welcome4);
                break;
            case 4:
                ivGuide.setImageResource(R.drawable.welcome5);
                createStartButton(btnStart);
                break;
        }
        return view;
    }

    private void createStartButton(Button btnStart) {
        // Only page 4 makes the button visible and clickable; other pages keep the layout's
        // visibility.
        btnStart.setVisibility(View.VISIBLE);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
    }

}
