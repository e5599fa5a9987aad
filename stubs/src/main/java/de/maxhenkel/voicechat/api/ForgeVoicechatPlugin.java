// Stand-in for the Simple Voice Chat API: marks a plug-in class the voice chat host constructs and calls.
package de.maxhenkel.voicechat.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A {@link VoicechatPlugin} the host finds on the class path (see {@code de.maxhenkel.voicechat.Voicechat}). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ForgeVoicechatPlugin {
}
