/*
 * Shows the status screen by inflating the fragment_status layout; it keeps no state and sets no
 * listeners.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.R;

/********************************************************
 * ステータス
 *******************************************************/

public class StatusFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager attaches it to the container.
        View v = inflater.inflate(R.layout.fragment_status, container, false);
        return v;
    }

}
