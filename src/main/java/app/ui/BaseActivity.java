/*
 * Empty abstract subclass of AppCompatActivity, adding no members for subclasses.
 */
package app.ui;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
