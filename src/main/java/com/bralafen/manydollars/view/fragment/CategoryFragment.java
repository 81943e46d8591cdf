/*
 * Declares no members, so it uses Fragment's defaults and shows no view.
 */
package com.bralafen.manydollars.view.fragment;

import androidx.fragment.app.Fragment;

public class CategoryFragment extends Fragment {
}
