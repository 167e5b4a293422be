/*
 * An abstract Activity subclass that adds no members of its own.
 */
package fr.velsara.climats;

import android.app.Activity;

public abstract class AbstractActivity extends Activity {
}
