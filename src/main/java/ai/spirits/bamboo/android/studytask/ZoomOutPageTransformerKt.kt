package ai.spirits.bamboo.android.studytask
