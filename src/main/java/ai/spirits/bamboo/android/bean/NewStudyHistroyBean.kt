/*
 * Groups one date string with a list of Content entries.
 */
package ai.spirits.bamboo.android.bean

import java.util.ArrayList

class NewStudyHistroyBean {
    var date: String = ""
    /**
     * Each instance starts with its own empty list.
     */
    var studyArray = ArrayList<Content>()
}
