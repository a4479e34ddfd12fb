/*
 * Draws small line and fill icons for media browsing, picking shapes from a kind string.
 * MediaIcon_PZ_HvWI applies the requested size to the modifier, keeps a DrawIconFunction built
 * from kind and color across recompositions, and hands it to Canvas. drawKindShapes, exposed
 * through drawMediaIconShapes, reads the draw area and places every shape at fractions of its
 * width and height, so icons scale with any size. mediaIconKind turns a directory flag and a file
 * kind into a kind string for the drawer. Offsets and sizes travel as longs with the horizontal
 * float's bits in the high 32 bits and the vertical float's bits in the low 32 bits.
 */
package com.selnovan.player.ui;

import unnamed.CanvasKt;
import unnamed.ComposerCompanion;
import unnamed.ComposerImpl;
import unnamed.Composer;
import unnamed.DrawFunction;
import unnamed.DrawIconFunction;
import unnamed.DrawScope;
import unnamed.Modifier;
import unnamed.ModifierCompanion;
import unnamed.ModifierKt;
import unnamed.Path;
import unnamed.PathFactory;
import unnamed.ScopeUpdateScope;
import unnamed.Stroke;
import unnamed.Strings;
import unnamed.Unit;
import unnamed.UpdateChangedFlags;

public abstract class MediaIconsKt {

    /**
     * Each parameter owns a slot in changed: kind at mask 6, size at 48, color at 384, modifier at
     * 3072; inside a slot the low bit value means unchanged and the next bit means changed. Bit 0
     * asks for a forced run, and defaultFlags bit value 8 means the modifier was omitted.
     */
    public static final void MediaIcon_PZ_HvWI(String kind, float size, long color, Modifier modifier, Composer composer, int changed, int defaultFlags) {
        int changed3 = changed;
        // Throws NullPointerException for a null kind before any group is opened.
        kind.getClass();
        ComposerImpl composerImpl = (ComposerImpl) composer;
        // This group must be closed by the endRestartGroup call below, on both the execute and the
        // skip path.
        composerImpl.startRestartGroup(-1895003410);
        // An empty slot means the caller did not know, so the composer compares against the last
        // value: 4 for changed, 2 for same.
        if ((changed & 6) == 0) {
            changed3 = (composerImpl.changed(kind) ? 4 : 2) | changed;
        }

        if ((changed & 48) == 0) {
            changed3 |= composerImpl.changed(size) ? 32 : 16;
        }

        if ((changed & 384) == 0) {
            changed3 |= composerImpl.changed(color) ? 256 : 128;
        }

        // An omitted modifier gets both slot bits set (3072), which the skip test reads as
        // unchanged, so a default never forces a rerun.
        int modifierDefault = defaultFlags & 8;
        Modifier modifier2;
        if (modifierDefault != 0) {
            changed3 |= 3072;
            modifier2 = modifier;
        } else if ((changed & 3072) == 0) {
            modifier2 = modifier;
            changed3 |= composerImpl.changed(modifier) ? 2048 : 1024;
        } else {
            modifier2 = modifier;
        }

        // 1171 keeps bit 0 plus the unchanged bit of each slot (2, 16, 128, 1024); the result
        // equals 1170 only when all four report unchanged and nothing forces a run. Example: a new
        // kind gives slot value 4, bit 2 is clear, the masked value is 1168, and the body runs.
        if (composerImpl.shouldExecute(changed3 & 1, (changed3 & 1171) != 1170)) {
            if (modifierDefault != 0) {
                // The default is filled in only when the body runs; on a skip modifier2 keeps the
                // passed value.
                modifier2 = ModifierCompanion.INSTANCE;
            }
            Modifier padding = ModifierKt.size(modifier2, size);
            // Only kind (slot value 4) and color (slot value 256) decide a rebuild, since only
            // those two go into the draw function; a new size or modifier reuses the stored one.
            int hasChanged = ((changed3 & 14) == 4 ? 1 : 0) | ((changed3 & 896) != 256 ? 0 : 1);
            Object rememberedValue = composerImpl.rememberedValue();
            // The Empty sentinel is what a fresh slot holds on first composition, so the function
            // is created at least once.
            if (hasChanged != 0 || rememberedValue == ComposerCompanion.Empty) {
                rememberedValue = new DrawIconFunction(kind, color, (byte) 0);
                composerImpl.updateRememberedValue(rememberedValue);
            }
            // Zero passes no change information, so Canvas compares its own inputs.
            CanvasKt.Canvas((DrawFunction) rememberedValue, padding, composerImpl, 0);
        } else {
            // Leaves the previous output of this group in place.
            composerImpl.skipToGroupEnd();
        }

        // A final copy lets the restart lambda capture whichever modifier this pass used.
        Modifier modifier3 = modifier2;
        ScopeUpdateScope endRestartGroup = composerImpl.endRestartGroup();
        // A null scope means nothing read here can trigger a restart, so no block is stored.
        if (endRestartGroup != null) {
            // On restart the method calls itself with the same arguments; changed | 1 sets the
            // force bit so the body reruns instead of skipping.
            endRestartGroup.block = (given0, given1) -> {
                MediaIcon_PZ_HvWI(kind, size, color, modifier3, (Composer) given0,
                        UpdateChangedFlags.updateChangedFlags(changed | 1), defaultFlags);
                return Unit.INSTANCE;
            };
        }
    }

    /**
     * Size packs width in the high 32 bits and height in the low 32. Stroke width is 7.5% of
     * width, e.g. 3.0 for a 40 wide area. A null kind makes the string switch throw
     * NullPointerException. Corner radii use the same value on both axes and scale from width
     * only.
     */
    private static final Unit drawKindShapes(String kind, long jColor, DrawScope drawScope) {
        drawScope.getClass();
        float Size = Float.intBitsToFloat((int) (drawScope.getSize() >> 32));
        float Size2 = Float.intBitsToFloat((int) (drawScope.getSize() & 0xffffffffL));
        float r5 = Size * 0.075F;
        Stroke stroke = new Stroke(r5, 0.0F, 1, 1, 18);
        switch (kind) {
            // A filled outline with a tab; on a 100 by 100 area the corners are (8,24), (38,24),
            // (46,34), (92,34), (92,80), (8,80).
            case "folder": {
                Path path = PathFactory.create();
                float left = 0.08F * Size;
                float tabTop = Size2 * 0.24F;
                path.moveTo(left, tabTop);
                path.lineTo(Size * 0.38F, tabTop);
                float bodyTop = 0.34F * Size2;
                path.lineTo(Size * 0.46F, bodyTop);
                float right = Size * 0.92F;
                path.lineTo(right, bodyTop);
                float bottom = Size2 * 0.8F;
                path.lineTo(right, bottom);
                path.lineTo(left, bottom);
                path.close();
                DrawScope.drawPath$default(drawScope, path, jColor, null, 60);
                break;
            }
            // Two outlined boxes stacked at 16% and 50% from the top, each 27% tall; each dot sits
            // at the box's vertical centre, 0.16 + 0.135 = 0.295 and 0.5 + 0.135 = 0.635.
            case "server": {
                long topLeft = MediaIconsKt.point(Size, Size2, 0.12F, 0.16F);
                float rectWidth = 0.76F * Size;
                float rectHeight = 0.27F * Size2;
                long rectSize = (long) Float.floatToRawIntBits(rectWidth) << 32 | Float.floatToRawIntBits(rectHeight) & 0xffffffffL;
                float cornerSize = 0.07F * Size;
                drawScope.drawRoundRect(jColor, topLeft, rectSize,
                        (long) Float.floatToRawIntBits(cornerSize) << 32 | Float.floatToRawIntBits(cornerSize) & 0xffffffffL, stroke);
                drawScope.drawRoundRect(jColor, MediaIconsKt.point(Size, Size2, 0.12F, 0.5F),
                        (long) Float.floatToRawIntBits(rectWidth) << 32 | Float.floatToRawIntBits(rectHeight) & 0xffffffffL,
                        (long) Float.floatToRawIntBits(cornerSize) << 32 | Float.floatToRawIntBits(cornerSize) & 0xffffffffL, stroke);
                float dotRadius = Size * 0.035F;
                DrawScope.drawCircle$default(drawScope, jColor, dotRadius, MediaIconsKt.point(Size, Size2, 0.26F, 0.295F), null, 120);
                DrawScope.drawCircle$default(drawScope, jColor, dotRadius, MediaIconsKt.point(Size, Size2, 0.26F, 0.635F), null, 120);
                break;
            }
            // The screen spans 16% to 72% of the height; the stand runs from that bottom edge down
            // to 86%, where a base line crosses from 34% to 66% of the width.
            case "tv": {
                long topLeft = MediaIconsKt.point(Size, Size2, 0.1F, 0.16F);
                long rectSize = (long) Float.floatToRawIntBits(0.8F * Size) << 32
                        | Float.floatToRawIntBits(0.56F * Size2) & 0xffffffffL;
                float cornerSize = 0.08F * Size;
                drawScope.drawRoundRect(jColor, topLeft, rectSize,
                        (long) Float.floatToRawIntBits(cornerSize) << 32 | Float.floatToRawIntBits(cornerSize) & 0xffffffffL, stroke);
                DrawScope.drawLine$default(drawScope, jColor, MediaIconsKt.point(Size, Size2, 0.34F, 0.86F),
                        MediaIconsKt.point(Size, Size2, 0.66F, 0.86F), r5, 480);
                DrawScope.drawLine$default(drawScope, jColor, MediaIconsKt.point(Size, Size2, 0.5F, 0.72F),
                        MediaIconsKt.point(Size, Size2, 0.5F, 0.86F), r5, 480);
                break;
            }
            // The capsule's corner radius is half its 28% width, so its ends are fully round; the
            // arc below starts and ends at 46% of the height, the same value as the capsule
            // height.
            case "mic": {
                long topLeft = MediaIconsKt.point(Size, Size2, 0.36F, 0.1F);
                float bodyHeight = Size2 * 0.46F;
                long rectSize = (long) Float.floatToRawIntBits(Size * 0.28F) << 32
                        | Float.floatToRawIntBits(bodyHeight) & 0xffffffffL;
                float cornerSize = 0.14F * Size;
                drawScope.drawRoundRect(jColor, topLeft, rectSize,
                        (long) Float.floatToRawIntBits(cornerSize) << 32 | Float.floatToRawIntBits(cornerSize) & 0xffffffffL, stroke);
                Path path = PathFactory.create();
                float left = Size * 0.24F;
                path.moveTo(left, bodyHeight);
                float controlY = Size2 * 0.78F;
                float right = Size * 0.76F;
                // Both control points sit at 78% of the height, pulling the curve into a cradle
                // below its end points.
                path.cubicTo(left, controlY, right, controlY, right, bodyHeight);
                DrawScope.drawPath$default(drawScope, path, jColor, stroke, 52);
                DrawScope.drawLine$default(drawScope, jColor, MediaIconsKt.point(Size, Size2, 0.5F, 0.72F),
                        MediaIconsKt.point(Size, Size2, 0.5F, 0.9F), r5, 480);
                break;
            }
            // The handle starts at (62%,62%), just outside the ring (radius 26% around 42%,42%),
            // and uses a thicker 10% width.
            case "find":
                DrawScope.drawCircle$default(drawScope, jColor, Size * 0.26F,
                        MediaIconsKt.point(Size, Size2, 0.42F, 0.42F), stroke, 104);
                DrawScope.drawLine$default(drawScope, jColor, MediaIconsKt.point(Size, Size2, 0.62F, 0.62F),
                        MediaIconsKt.point(Size, Size2, 0.88F, 0.88F), Size * 0.1F, 480);
                break;
            // Two equal rounded boxes start at 8% and 46% of the width and overlap between 46% and
            // 54%. On a square area the 16% radius is half the 32% height, giving pill-shaped
            // ends.
            case "link": {
                long topLeft = MediaIconsKt.point(Size, Size2, 0.08F, 0.34F);
                float rectWidth = Size * 0.46F;
                float rectHeight = Size2 * 0.32F;
                long rectSize = (long) Float.floatToRawIntBits(rectWidth) << 32 | Float.floatToRawIntBits(rectHeight) & 0xffffffffL;
                float cornerSize = Size * 0.16F;
                drawScope.drawRoundRect(jColor, topLeft, rectSize,
                        (long) Float.floatToRawIntBits(cornerSize) << 32 | Float.floatToRawIntBits(cornerSize) & 0xffffffffL, stroke);
                drawScope.drawRoundRect(jColor, MediaIconsKt.point(Size, Size2, 0.46F, 0.34F),
                        (long) Float.floatToRawIntBits(rectWidth) << 32 | Float.floatToRawIntBits(rectHeight) & 0xffffffffL,
                        (long) Float.floatToRawIntBits(cornerSize) << 32 | Float.floatToRawIntBits(cornerSize) & 0xffffffffL, stroke);
                break;
            }
            // An outlined ring with a filled triangle whose points are (42%,34%), (42%,66%) and
            // (68%,50%).
            case "plex": {
                DrawScope.drawCircle$default(drawScope, jColor, Size * 0.38F,
                        MediaIconsKt.point(Size, Size2, 0.5F, 0.5F), stroke, 104);
                Path path = PathFactory.create();
                float left = Size * 0.42F;
                path.moveTo(left, 0.34F * Size2);
                path.lineTo(left, Size2 * 0.66F);
                path.lineTo(Size * 0.68F, Size2 * 0.5F);
                path.close();
                DrawScope.drawPath$default(drawScope, path, jColor, null, 60);
                break;
            }
            // Two filled note heads, stems rising from their centre heights to 24% and 16%, and an
            // 11% wide beam joining the stem tops, so it slopes upward to the right.
            case "audio": {
                float radius = 0.13F * Size;
                DrawScope.drawCircle$default(drawScope, jColor, radius, MediaIconsKt.point(Size, Size2, 0.32F, 0.74F), null, 120);
                DrawScope.drawCircle$default(drawScope, jColor, radius, MediaIconsKt.point(Size, Size2, 0.72F, 0.66F), null, 120);
                DrawScope.drawLine$default(drawScope, jColor, MediaIconsKt.point(Size, Size2, 0.43F, 0.74F),
                        MediaIconsKt.point(Size, Size2, 0.43F, 0.24F), r5, 480);
                DrawScope.drawLine$default(drawScope, jColor, MediaIconsKt.point(Size, Size2, 0.83F, 0.66F),
                        MediaIconsKt.point(Size, Size2, 0.83F, 0.16F), r5, 480);
                DrawScope.drawLine$default(drawScope, jColor, MediaIconsKt.point(Size, Size2, 0.43F, 0.24F),
                        MediaIconsKt.point(Size, Size2, 0.83F, 0.16F), Size * 0.11F, 480);
                break;
            }
            // Three cubic curves trace the puffs from (26%,72%) round to (74%,72%); close() adds
            // the flat base back to the start.
            case "cloud": {
                Path path = PathFactory.create();
                float baseY = Size2 * 0.72F;
                path.moveTo(Size * 0.26F, baseY);
                float leftX = Size * 0.04F;
                float midY = Size2 * 0.42F;
                path.cubicTo(leftX, baseY, leftX, midY, Size * 0.28F, Size2 * 0.44F);
                path.cubicTo(Size * 0.3F, Size2 * 0.2F, Size * 0.66F, 0.18F * Size2, Size * 0.7F, midY);
                path.cubicTo(Size * 0.96F, Size2 * 0.4F, Size * 0.98F, baseY, Size * 0.74F, baseY);
                path.close();
                DrawScope.drawPath$default(drawScope, path, jColor, stroke, 52);
                break;
            }
            // A ring, a horizontal line across its middle from 12% to 88%, and an outlined
            // rectangle 32% wide centred on 50% for the upright band, both with a stroke 5% of the
            // width.
            case "globe": {
                DrawScope.drawCircle$default(drawScope, jColor, Size * 0.38F,
                        MediaIconsKt.point(Size, Size2, 0.5F, 0.5F), stroke, 104);
                long point = MediaIconsKt.point(Size, Size2, 0.12F, 0.5F);
                long point2 = MediaIconsKt.point(Size, Size2, 0.88F, 0.5F);
                float radius = Size * 0.05F;
                DrawScope.drawLine$default(drawScope, jColor, point, point2, radius, 496);
                drawScope.drawRect(jColor, MediaIconsKt.point(Size, Size2, 0.34F, 0.12F),
                        (long) Float.floatToRawIntBits(Size * 0.32F) << 32
                        | Float.floatToRawIntBits(Size2 * 0.76F) & 0xffffffffL,
                        new Stroke(radius, 0.0F, 0, 0, 30));
                break;
            }
            // The frame runs from 16% to 84% of the height; the mountain line is left open,
            // starting and ending at 76% so it stays inside the frame.
            case "image": {
                long topLeft = MediaIconsKt.point(Size, Size2, 0.08F, 0.16F);
                long rectSize = (long) Float.floatToRawIntBits(0.84F * Size) << 32
                        | Float.floatToRawIntBits(Size2 * 0.68F) & 0xffffffffL;
                float cornerSize = 0.1F * Size;
                drawScope.drawRoundRect(jColor, topLeft, rectSize,
                        (long) Float.floatToRawIntBits(cornerSize) << 32 | Float.floatToRawIntBits(cornerSize) & 0xffffffffL, stroke);
                DrawScope.drawCircle$default(drawScope, jColor, Size * 0.07F,
                        MediaIconsKt.point(Size, Size2, 0.34F, 0.38F), null, 120);
                Path path = PathFactory.create();
                float baseY = Size2 * 0.76F;
                path.moveTo(Size * 0.14F, baseY);
                path.lineTo(Size * 0.4F, Size2 * 0.5F);
                path.lineTo(0.56F * Size, Size2 * 0.66F);
                path.lineTo(Size * 0.68F, Size2 * 0.55F);
                path.lineTo(Size * 0.86F, baseY);
                DrawScope.drawPath$default(drawScope, path, jColor, stroke, 52);
                break;
            }
            // The body's top edge is at 34%, where the antenna starts before rising to (84%,12%);
            // the speaker ring centre 59% is the body's vertical centre, 0.34 + 0.5 / 2.
            case "radio": {
                long topLeft = MediaIconsKt.point(Size, Size2, 0.1F, 0.34F);
                long rectSize = (long) Float.floatToRawIntBits(Size * 0.8F) << 32
                        | Float.floatToRawIntBits(Size2 * 0.5F) & 0xffffffffL;
                float cornerSize = 0.1F * Size;
                drawScope.drawRoundRect(jColor, topLeft, rectSize,
                        (long) Float.floatToRawIntBits(cornerSize) << 32 | Float.floatToRawIntBits(cornerSize) & 0xffffffffL, stroke);
                DrawScope.drawCircle$default(drawScope, jColor, Size * 0.13F,
                        MediaIconsKt.point(Size, Size2, 0.34F, 0.59F), stroke, 104);
                long point = MediaIconsKt.point(Size, Size2, 0.56F, 0.5F);
                long point2 = MediaIconsKt.point(Size, Size2, 0.8F, 0.5F);
                float lineWidth = Size * 0.06F;
                // This line and the next form the grille at 50% and 66% of the height, right of
                // the speaker.
                DrawScope.drawLine$default(drawScope, jColor, point, point2, lineWidth, 480);
                DrawScope.drawLine$default(drawScope, jColor, MediaIconsKt.point(Size, Size2, 0.56F, 0.66F),
                        MediaIconsKt.point(Size, Size2, 0.8F, 0.66F), lineWidth, 480);
                DrawScope.drawLine$default(drawScope, jColor, MediaIconsKt.point(Size, Size2, 0.7F, 0.34F),
                        MediaIconsKt.point(Size, Size2, 0.84F, 0.12F), lineWidth, 480);
                break;
            }
            // A rounded frame with the same filled play triangle as the plex case, slightly
            // flatter, from 36% to 64% of the height.
            case "video": {
                long topLeft = MediaIconsKt.point(Size, Size2, 0.08F, 0.2F);
                long rectSize = (long) Float.floatToRawIntBits(Size * 0.84F) << 32
                        | Float.floatToRawIntBits(0.6F * Size2) & 0xffffffffL;
                float cornerSize = 0.1F * Size;
                drawScope.drawRoundRect(jColor, topLeft, rectSize,
                        (long) Float.floatToRawIntBits(cornerSize) << 32 | Float.floatToRawIntBits(cornerSize) & 0xffffffffL, stroke);
                Path path = PathFactory.create();
                float left = Size * 0.42F;
                path.moveTo(left, Size2 * 0.36F);
                path.lineTo(left, 0.64F * Size2);
                path.lineTo(Size * 0.66F, Size2 * 0.5F);
                path.close();
                DrawScope.drawPath$default(drawScope, path, jColor, null, 60);
                break;
            }
            // Any other kind, including "file" from mediaIconKind, draws a page outline with its
            // top right corner cut, then two lines forming the folded corner at (60%,30%).
            default: {
                Path path = PathFactory.create();
                float left = 0.22F * Size;
                float top = Size2 * 0.1F;
                path.moveTo(left, top);
                path.lineTo(Size * 0.6F, top);
                float right = Size * 0.8F;
                path.lineTo(right, Size2 * 0.3F);
                float bottom = Size2 * 0.9F;
                path.lineTo(right, bottom);
                path.lineTo(left, bottom);
                path.close();
                DrawScope.drawPath$default(drawScope, path, jColor, stroke, 52);
                DrawScope.drawLine$default(drawScope, jColor, MediaIconsKt.point(Size, Size2, 0.6F, 0.1F),
                        MediaIconsKt.point(Size, Size2, 0.6F, 0.3F), r5, 480);
                DrawScope.drawLine$default(drawScope, jColor, MediaIconsKt.point(Size, Size2, 0.6F, 0.3F),
                        MediaIconsKt.point(Size, Size2, 0.8F, 0.3F), r5, 480);
                break;
            }
        }
        return Unit.INSTANCE;
    }

    // Packs the scaled x and y into one long offset (x in the high 32 bits).
    private static final long point(float width, float height, float x, float y) {
        // The mask keeps a negative y bit pattern from sign-extending into the x half. Example:
        // width 200, height 100, x 0.5, y 0.25 puts the bits of 100.0 high and 25.0 low.
        return (long) Float.floatToRawIntBits(x * width) << 32 | Float.floatToRawIntBits(y * height) & 0xffffffffL;
    }

    /**
     * Public route to the private drawer with the same arguments and result.
     */
    public static Unit drawMediaIconShapes(String kind, long color, DrawScope scope) {
        return drawKindShapes(kind, color, scope);
    }

    /**
     * The directory flag wins over any kind. Otherwise "video", "audio" and "image" pass through,
     * and every other value becomes "file", which the drawer renders with its default page shape.
     */
    public static final String mediaIconKind(boolean isDirectory, String kind) {
        String kind2 = "file";
        String videoKind = "video";
        String audioKind = "audio";
        String imageKind = "image";
        return isDirectory ? "folder" : (Strings.equal(kind, videoKind) ? videoKind :
                Strings.equal(kind, audioKind) ? audioKind :
                Strings.equal(kind, imageKind) ? imageKind : kind2);
    }
}
