/*
 * Message handler that opens ManageDeviceActivity from the given HomeFragment when a message
 * arrives whose what is 1; any other code does nothing here.
 */
package ai.spirits.bamboo.android.fragments

import ai.spirits.bamboo.android.activity.ManageDeviceActivity

import android.content.Intent
import android.os.Handler
import android.os.Message

class HomeFragmentManageDeviceHandler internal constructor(val homeFragment: HomeFragment) : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                homeFragment.startActivity(Intent(homeFragment.context, ManageDeviceActivity::class.java))
            }
        }
    }
