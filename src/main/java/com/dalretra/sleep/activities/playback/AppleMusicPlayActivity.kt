package com.dalretra.sleep.activities.playback

import com.dalretra.sleep.activities.base.MusicPlayingActivity

/**
 * The playing screen of an Apple Music session.
 */
class AppleMusicPlayActivity : MusicPlayingActivity()
