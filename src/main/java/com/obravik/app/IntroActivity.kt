/*
 * Shows a three-slide introduction in an edge-to-edge window, with fade transitions between
 * slides. Skip and Done both lead to goToNextPage. That method stores the INTRO flag before
 * starting MainActivity and finishing, so LogoActivity sends later launches past this screen.
 */
package com.obravik.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.paolorotolo.appintro.AppIntro
import com.github.paolorotolo.appintro.AppIntroFragment
import com.obravik.CoreApplication

class IntroActivity : AppIntro() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Call this method to set IMMERSIVE mode.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // LAYOUT_FULLSCREEN and LAYOUT_STABLE draw content behind the transparent bars,
        // HIDE_NAVIGATION hides the navigation bar, and IMMERSIVE_STICKY lets a swipe show it
        // briefly before it hides again.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        // Instead of fragments, you can also use our default slide.
        addSlide(
            AppIntroFragment.newInstance(getString(R.string.title_intro_1), getString(R.string.intro_1),
                R.drawable.ic_security, ContextCompat.getColor(this, R.color.md_red_500))
        )
        addSlide(
            AppIntroFragment.newInstance(getString(R.string.title_intro_2), getString(R.string.intro_2),
                R.drawable.ic_eye, ContextCompat.getColor(this, R.color.md_blue_500))
        )
        addSlide(
            AppIntroFragment.newInstance(getString(R.string.title_intro_3), "",
                R.drawable.ic_rocket_start, ContextCompat.getColor(this, R.color.md_green_500))
        )

        setFadeAnimation()
    }

    override fun onSkipPressed(currentFragment: Fragment) {
        super.onSkipPressed(currentFragment)
        goToNextPage()
    }

    override fun onDonePressed(currentFragment: Fragment) {
        super.onDonePressed(currentFragment)
        goToNextPage()
    }

    override fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {
        super.onSlideChanged(oldFragment, newFragment)
    }

    /**
     * The flag is written before the next activity starts, and finish removes the intro from the
     * back stack so Back does not return to it.
     */
    private fun goToNextPage() {
        CoreApplication.instance.tinyDB.putBoolean("INTRO", true)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
