/*
 * Closes itself as soon as it is created, so opening it from the cast notification shows no screen
 * of its own.
 */
package test.animbuttonstest;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class GoBackActivity extends AppCompatActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		finish();
	}
}
