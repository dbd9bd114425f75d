/*
 * Singleton function object producing a new StudyLogAdapter each time it is invoked.
 */
package ai.spirits.bamboo.android.fragments

import ai.spirits.bamboo.android.adapters.StudyLogAdapter

internal object HomeFragmentStudyLogAdapterFactory : () -> StudyLogAdapter {
    override fun invoke(): StudyLogAdapter {
        return StudyLogAdapter()
    }
}
