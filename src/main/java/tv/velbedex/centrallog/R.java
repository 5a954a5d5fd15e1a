package tv.velbedex.centrallog;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
}
