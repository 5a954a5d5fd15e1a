package tv.velbedex.binding.android;

public final class R {
}
