/*
 * Shows one tutorial page whose title, image and footer button text come from three resource ids
 * passed to newInstance, and forwards footer taps to the host activity. newInstance stores the
 * array in the arguments under the class name, and onViewCreated reads it back. The host must
 * implement TutorialListener, or onAttach fails with ClassCastException.
 */
package com.a4u.vdffb.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.a4u.vdffb.R;

public class TutorialFragment extends Fragment {
    public TutorialListener activityListener;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activityListener = (TutorialListener) context;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments or without the int array, the page stays as the layout defines it.
        if (getArguments() == null) {
            return;
        }

        // Get data
        int[] data = getArguments().getIntArray(TutorialFragment.class.getName());
        if (data == null) {
            return;
        }
        TextView tvTitle = view.findViewById(R.id.tv_tutorial);
        ImageView ivImage = view.findViewById(R.id.iv_tutorial);
        Button btnFooter = view.findViewById(R.id.btn_footer);
        // Index 0 is the string id for the title, 1 the drawable id for the image and 2 the string
        // id for the button; an array shorter than three throws here.
        tvTitle.setText(data[0]);
        ivImage.setImageResource(data[1]);
        btnFooter.setText(data[2]);
        btnFooter.setOnClickListener(this::onButtonClick);
    }

    private void onButtonClick(View v) {
        activityListener.onFooterClick();
    }

    public interface TutorialListener {
        /**
         * Called when user click on footer button
         */
        void onFooterClick();
    }

    public static TutorialFragment newInstance(int[] data) {
        Bundle bundle = new Bundle();
        bundle.putIntArray(TutorialFragment.class.getName(), data);
        TutorialFragment fragment = new TutorialFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
