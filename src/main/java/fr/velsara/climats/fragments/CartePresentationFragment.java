/*
 * Declares an empty support-library fragment that adds no behaviour of its own.
 */
package fr.velsara.climats.fragments;

import android.support.v4.app.Fragment;

public class CartePresentationFragment extends Fragment {
	
}
