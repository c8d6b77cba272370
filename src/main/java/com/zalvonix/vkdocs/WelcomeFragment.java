/*
 * Inflates the welcome layout and passes taps on its sign-in button to the hosting activity, which
 * must implement the listener interface. The listener is taken in onAttach and dropped in
 * onDetach, so taps reach it only while the fragment is attached.
 */
package com.zalvonix.vkdocs;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The screen shown without a VK token: the app's name and a sign-in button.
 */
public class WelcomeFragment extends Fragment {

    /**
     * Holds the attached activity as a listener; it is null before onAttach and after onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onLoginClick();
    }

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        view.findViewById(R.id.welcomeLoginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLoginClick();
            }
        });
        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // A host without the interface fails here, at attach time, rather than on the first tap of
        // the button.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
