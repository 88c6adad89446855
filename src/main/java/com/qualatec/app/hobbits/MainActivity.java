/*
 * Main app activity, with all behavior inherited from BaseActivity.
 */
package com.qualatec.app.hobbits;

import unnamed.BaseActivity;

public final class MainActivity extends BaseActivity { }
