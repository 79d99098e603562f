/*
 * Declares a fragment with no members, views or behaviour of its own.
 */
package com.jalnevik.walbum.fragments;

import android.support.v4.app.Fragment;

public class ShareSettingsViewFragment extends Fragment {
}
