/*
 * Creates a HomeMainFragment that carries a VideoTypeVo in its arguments under movie_type_id;
 * arguments are kept when the system recreates the fragment.
 */
package com.bralafen.manydollars.view.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bralafen.manydollars.model.vo.VideoTypeVo;

public class HomeMainFragment extends Fragment {

    public static HomeMainFragment getInstance(VideoTypeVo typeVo) {
        HomeMainFragment fragment = new HomeMainFragment();
        Bundle args = new Bundle();
        args.putSerializable("movie_type_id", typeVo);
        fragment.setArguments(args);
        return fragment;
    }
}
