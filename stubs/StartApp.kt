// The start: plugs in a stand-in USBasp with an ATmega328P and a stand-in CH340 with a display,
// starts MainActivity under Robolectric and prints what the screen shows.
// Run: mvn -B test -Dtest=StartApp
package ru.obvitix.flasher.stubs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.obvitix.flasher.AvrPart
import ru.obvitix.flasher.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val chip = AvrPart.ATMEGA328P
        FakeUsbAsp(chip.signature, chip.flashSize, chip.eepromSize).plugIn()
        FakeSerialAdapter(0x1A86, 0x7523).plugIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("=== ${activity.title}")
        print(activity.window.decorView)
    }

    private fun print(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) println(if (v.isClickable) "[ ${v.text} ]" else v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i))
    }
}
