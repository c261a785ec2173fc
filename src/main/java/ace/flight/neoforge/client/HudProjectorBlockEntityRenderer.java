/*
 * Draws an aircraft-style attitude display as colored quads on a flat plane placed in front of a
 * projector block: a crosshair, a pitch ladder and heading tape rotated by roll, and numeric
 * readouts. The per-block render call draws nothing itself. It captures the combined model-view
 * matrix and hands it, with the block entity, to HudProjectorAfterWorldCache. projectorMatrix
 * turns such a matrix into the plane's transform, and renderHud then fills a VertexConsumer using
 * that transform. Geometry uses three coordinate spaces: HUD units centered on the crosshair with
 * y up, a 512 by 320 pixel grid with y down used for text, and plane units that both are converted
 * into before vertices are emitted.
 */
package ace.flight.neoforge.client;

import ace.flight.block.HudProjectorBlock;
import ace.flight.block.HudProjectorBlockEntity;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public class HudProjectorBlockEntityRenderer implements BlockEntityRenderer<HudProjectorBlockEntity> {
    /**
     * The pixel grid spans 0..HUD_WIDTH by 0..HUD_HEIGHT. fillPixelRect clips every text pixel to
     * it, so glyphs that fall outside are dropped, not wrapped.
     */
    private static final int HUD_WIDTH = 512;
    private static final int HUD_HEIGHT = 320;
    private static final int CENTER_X = HUD_WIDTH / 2;
    /**
     * CENTER_Y equals HUD_HEIGHT / 2. hudY and pixelToPlaneY both measure from it, so HUD y 0
     * lands on pixel row 160 and on plane y 0.
     */
    private static final int CENTER_Y = 160;
    /**
     * One HUD unit is 192 pixels, e.g. hudX(0.5) = 256 + 96 = 352.
     */
    private static final double PIXELS_PER_UNIT = 192.0D;

    /**
     * Rungs move 0.014 HUD units per degree of pitch difference, so the 0.63 visibility limit
     * keeps rungs within 45 degrees of the current pitch (0.63 / 0.014 = 45).
     */
    private static final double PITCH_UNITS_PER_DEGREE = 0.014D;
    private static final int PITCH_LADDER_MIN_DEGREES = -80;
    private static final int PITCH_LADDER_MAX_DEGREES = 80;
    private static final int PITCH_LADDER_STEP_DEGREES = 20;
    private static final double PITCH_LADDER_VISIBLE_DEGREES = 45.0D;
    private static final double PITCH_LADDER_VISIBLE_LIMIT = 0.63D;

    /**
     * Heading ticks move 0.0072 HUD units per degree. drawHeadingTape hides ticks beyond 0.78
     * units, roughly 108 degrees either side of the current yaw.
     */
    private static final double HEADING_UNITS_PER_DEGREE = 0.0072D;
    private static final double HEADING_TAPE_Y = 0.74D;
    private static final double HEADING_CARDINAL_LABEL_Y = 0.83D;
    private static final int HEADING_CARDINAL_LABEL_SCALE = 3;
    private static final double HEADING_TAPE_HALF_WIDTH = 0.72D;

    private static final float QUAD_HALF_HEIGHT = 0.52F;
    private static final float QUAD_HALF_WIDTH = 0.83199996F;
    /**
     * Plane units per pixel. Pixel column 0 maps to -256 * 0.00325 = -0.832 and row 0 to 160 *
     * 0.00325 = 0.52, matching QUAD_HALF_WIDTH and QUAD_HALF_HEIGHT, so the clipped pixel grid
     * fills exactly that rectangle.
     */
    private static final float PIXEL_WIDTH = 0.0032499998F;
    private static final float PIXEL_HEIGHT = 0.0032499998F;
    private static final float Z = 0.0F;
    /**
     * Colors are packed ARGB ints, and addVertex unpacks them in that order.
     */
    private static final int CYAN = argb(255, 0, 255, 255);
    private static final int CYAN_DIM = argb(225, 0, 235, 255);
    private static final int YELLOW = argb(245, 255, 218, 40);
    private static final int WHITE = argb(245, 255, 255, 255);

    public HudProjectorBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(HudProjectorBlockEntity blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Only records the block's model-view matrix; the HUD itself is drawn after the world pass.
        Matrix4f blockRenderMV = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poseStack.last().pose());
        // The matrix is a fresh copy, so later changes to the pose stack or the global model-view
        // matrix do not alter what the cache holds.
        HudProjectorAfterWorldCache.update(blockEntity, blockRenderMV);
    }

    /**
     * Returning true here, together with the infinite box from getRenderBoundingBox, keeps the
     * renderer from being culled, so the cache keeps being refreshed even when the HUD plane
     * reaches past the block's own bounds.
     */
    @Override
    public boolean shouldRenderOffScreen(HudProjectorBlockEntity blockEntity) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(HudProjectorBlockEntity blockEntity) {
        return AABB.INFINITE;
    }

    /**
     * Moves to the block's horizontal center at the projection height, turns by the facing yaw,
     * and pushes the plane projectionDepth along the turned -z axis. It then scales by hudScale
     * with x negated, mirroring the plane. The three entity fields pass through the entity's
     * normalize helpers first, and the input matrix is copied, not modified.
     */
    static Matrix4f projectorMatrix(Matrix4f blockRenderMV, HudProjectorBlockEntity blockEntity) {
        double projectionHeight = HudProjectorBlockEntity.normalizeProjectionHeight(blockEntity.projectionHeight);
        double projectionDepth = HudProjectorBlockEntity.normalizeProjectionDepth(blockEntity.projectionDepth);
        double hudScale = HudProjectorBlockEntity.normalizeHudScale(blockEntity.hudScale);

        return new Matrix4f(blockRenderMV)
                .translate(0.5F, (float) projectionHeight, 0.5F)
                .rotate(Axis.YP.rotationDegrees(facingYaw(blockEntity.getBlockState())))
                .translate(0.0F, 0.0F, (float) -projectionDepth)
                .scale((float) -hudScale, (float) hudScale, (float) hudScale);
    }

    /**
     * Expects the matrix from projectorMatrix and a buffer taking position-and-color vertices in
     * groups of four. The crosshair is always drawn; without data only the NO ATT notice is added.
     * Angles are in degrees and printed rounded with an explicit sign, e.g. pitch -3.4 gives
     * "P-3".
     */
    static void renderHud(Matrix4f matrix, VertexConsumer buffer, boolean hasData, double pitch, double yaw,
            double roll, double speed) {
        drawCrosshair(matrix, buffer);
        if (hasData) {
            drawPitchLadder(matrix, buffer, pitch, roll);
            drawHeadingTape(matrix, buffer, yaw, roll);

            drawText(matrix, buffer, String.format(Locale.ROOT, "P%+.0f", pitch), 36, 284, 2, WHITE);
            drawCenteredText(matrix, buffer, String.format(Locale.ROOT, "Y%+.0f", yaw), CENTER_X, 284, 2, WHITE);
            String rollText = String.format(Locale.ROOT, "R%+.0f", roll);
            // Right-aligned by subtracting the measured width from the right edge: "R+5" at scale
            // 2 is 22 pixels wide, so it starts at 512 - 36 - 22 = 454.
            drawText(matrix, buffer, rollText, HUD_WIDTH - 36 - textWidth(rollText, 2), 284, 2, WHITE);
            String speedText = String.format(Locale.ROOT, "SPD %.0f", speed);
            drawText(matrix, buffer, speedText, HUD_WIDTH - 20 - textWidth(speedText, 2), 302, 2, WHITE);
        } else {
            drawCenteredText(matrix, buffer, "NO ATT", CENTER_X, 286, 2, WHITE);
        }
    }

    /**
     * Four arms leave a 0.045-unit gap around the center, plus a dim square of side 0.056. None of
     * it is rotated by roll.
     */
    private static void drawCrosshair(Matrix4f matrix, VertexConsumer buffer) {
        drawHudLine(matrix, buffer, -0.180D, 0.000D, -0.045D, 0.000D, CYAN, 3);
        drawHudLine(matrix, buffer, 0.045D, 0.000D, 0.180D, 0.000D, CYAN, 3);
        drawHudLine(matrix, buffer, 0.000D, -0.160D, 0.000D, -0.045D, CYAN, 3);
        drawHudLine(matrix, buffer, 0.000D, 0.045D, 0.000D, 0.160D, CYAN, 3);
        drawHudLine(matrix, buffer, -0.028D, -0.028D, 0.028D, -0.028D, CYAN_DIM, 2);
        drawHudLine(matrix, buffer, 0.028D, -0.028D, 0.028D, 0.028D, CYAN_DIM, 2);
        drawHudLine(matrix, buffer, 0.028D, 0.028D, -0.028D, 0.028D, CYAN_DIM, 2);
        drawHudLine(matrix, buffer, -0.028D, 0.028D, -0.028D, -0.028D, CYAN_DIM, 2);
    }

    private static void drawPitchLadder(Matrix4f matrix, VertexConsumer buffer, double pitch, double roll) {
        // The rotation angle is -roll. With roll 90, cos is 0 and sin is -1, so a rung point at
        // (1, 0) moves to (0, -1).
        double rotation = Math.toRadians(-roll);
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);

        for (int linePitch = PITCH_LADDER_MIN_DEGREES; linePitch <= PITCH_LADDER_MAX_DEGREES; linePitch += PITCH_LADDER_STEP_DEGREES) {
            // Gives the rung's offset from the crosshair. Pitch 10 puts the 20-degree rung at (20
            // - 10) * 0.014 = 0.14 units above center and the 0 rung at -0.14.
            double y = (linePitch - pitch) * PITCH_UNITS_PER_DEGREE;
            if (Math.abs(y) > PITCH_LADDER_VISIBLE_LIMIT) {
                continue;
            }

            // The zero-pitch rung is the horizon. It is longer, yellow and thicker, has a smaller
            // center gap, and carries no labels.
            boolean horizon = linePitch == 0;
            double lineHalfLength = horizon ? 0.720D : 0.340D;
            double centerGap = horizon ? 0.060D : 0.140D;
            double tick = horizon ? 0.045D : 0.035D;
            int color = horizon ? YELLOW : CYAN_DIM;
            int thickness = horizon ? 4 : 2;

            drawRotatedHudLine(matrix, buffer, -lineHalfLength, y, -centerGap, y, cos, sin, color, thickness);
            drawRotatedHudLine(matrix, buffer, centerGap, y, lineHalfLength, y, cos, sin, color, thickness);
            // End ticks point toward lower y in unrotated HUD space, before the roll rotation is
            // applied.
            drawRotatedHudLine(matrix, buffer, -lineHalfLength, y, -lineHalfLength, y - tick, cos, sin, color,
                    thickness);
            drawRotatedHudLine(matrix, buffer, lineHalfLength, y, lineHalfLength, y - tick, cos, sin, color, thickness);

            if (!horizon) {
                // Only the label anchor is rotated. The glyphs stay upright on the pixel grid,
                // snapped to whole pixels by hudX and hudY.
                drawRotatedText(matrix, buffer, Integer.toString(linePitch), -lineHalfLength - 0.120D, y - 0.025D,
                        cos, sin, 2, CYAN_DIM);
                drawRotatedText(matrix, buffer, Integer.toString(linePitch), lineHalfLength + 0.060D, y - 0.025D,
                        cos, sin, 2, CYAN_DIM);
            }
        }
    }

    private static void drawHeadingTape(Matrix4f matrix, VertexConsumer buffer, double yaw, double roll) {
        double rotation = Math.toRadians(-roll);
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);

        // The baseline and the center index mark, which spans above and below it, stay fixed; only
        // the ticks slide with yaw.
        drawRotatedHudLine(matrix, buffer, -HEADING_TAPE_HALF_WIDTH, HEADING_TAPE_Y, HEADING_TAPE_HALF_WIDTH,
                HEADING_TAPE_Y, cos, sin, CYAN_DIM, 2);
        drawRotatedHudLine(matrix, buffer, 0.000D, HEADING_TAPE_Y + 0.035D, 0.000D, HEADING_TAPE_Y - 0.045D, cos,
                sin, WHITE, 3);

        for (int heading = 0; heading < 360; heading += 30) {
            // Wrapping picks the shortest signed offset so ticks stay continuous across north. Yaw
            // 350 and heading 0 give wrapDegrees(-350) = 10, so the N tick sits at x = 0.072,
            // right of center.
            double delta = wrapDegrees(heading - yaw);
            double x = delta * HEADING_UNITS_PER_DEGREE;
            if (Math.abs(x) > 0.780D) {
                continue;
            }

            // Every 90 degrees gets a longer white tick and a scale-3 letter above the tape; the
            // other 30-degree steps get short cyan ticks.
            boolean cardinal = heading % 90 == 0;
            double tickLength = cardinal ? 0.090D : 0.055D;
            int color = cardinal ? WHITE : CYAN;
            int thickness = cardinal ? 3 : 2;
            drawRotatedHudLine(matrix, buffer, x, HEADING_TAPE_Y, x, HEADING_TAPE_Y - tickLength, cos, sin, color,
                    thickness);
            if (cardinal) {
                drawRotatedCenteredText(matrix, buffer, cardinalLabel(heading), x, HEADING_CARDINAL_LABEL_Y,
                        cos, sin, HEADING_CARDINAL_LABEL_SCALE, WHITE);
            }
        }
    }

    /**
     * HUD units go straight to plane units without rounding, so lines are not snapped to pixels,
     * unlike text. Thickness is given in pixels and converted with the smaller of the two pixel
     * sizes.
     */
    private static void drawHudLine(Matrix4f matrix, VertexConsumer buffer, double x1, double y1, double x2,
            double y2, int color, int thicknessPixels) {
        drawPlaneLine(matrix, buffer, hudToPlaneX(x1), hudToPlaneY(y1), hudToPlaneX(x2), hudToPlaneY(y2),
                thicknessPixels * Math.min(PIXEL_WIDTH, PIXEL_HEIGHT), color);
    }

    /**
     * Rotates both endpoints about the HUD origin by the angle whose cos and sin are passed in,
     * then draws the straight line between them.
     */
    private static void drawRotatedHudLine(Matrix4f matrix, VertexConsumer buffer, double x1, double y1, double x2,
            double y2, double cos, double sin, int color, int thicknessPixels) {
        drawHudLine(matrix, buffer, rotateX(x1, y1, cos, sin), rotateY(x1, y1, cos, sin),
                rotateX(x2, y2, cos, sin), rotateY(x2, y2, cos, sin), color, thicknessPixels);
    }

    private static void drawRotatedText(Matrix4f matrix, VertexConsumer buffer, String text, double x, double y,
            double cos, double sin, int scale, int color) {
        int px = hudX(rotateX(x, y, cos, sin));
        int py = hudY(rotateY(x, y, cos, sin));
        drawText(matrix, buffer, text, px, py, scale, color);
    }

    private static void drawRotatedCenteredText(Matrix4f matrix, VertexConsumer buffer, String text, double x,
            double y, double cos, double sin, int scale, int color) {
        int px = hudX(rotateX(x, y, cos, sin));
        int py = hudY(rotateY(x, y, cos, sin));
        // Centers on the rotated anchor. Integer division rounds the half width down, so a width
        // of 5 shifts by 2.
        drawText(matrix, buffer, text, px - textWidth(text, scale) / 2, py, scale, color);
    }

    /**
     * Draws a line as one quad. A zero-length line becomes a thickness-sized square at the first
     * point, avoiding a division by zero.
     */
    private static void drawPlaneLine(Matrix4f matrix, VertexConsumer buffer, float x1, float y1, float x2,
            float y2, float thickness, int color) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        float half = thickness * 0.5F;
        if (length <= 0.000001F) {
            drawPlaneQuad(matrix, buffer, x1 - half, y1 + half, x1 + half, y1 - half, color);
            return;
        }

        // Offset both endpoints along the line normal to get a quad of the requested thickness.
        float nx = -dy / length * half;
        float ny = dx / length * half;
        // For a horizontal line from (0,0) to (1,0) with thickness 0.0065, (nx, ny) is (0,
        // 0.00325), so the corners sit 0.00325 above and below it, emitted in order around the
        // quad.
        addVertex(matrix, buffer, x1 + nx, y1 + ny, color);
        addVertex(matrix, buffer, x2 + nx, y2 + ny, color);
        addVertex(matrix, buffer, x2 - nx, y2 - ny, color);
        addVertex(matrix, buffer, x1 - nx, y1 - ny, color);
    }

    private static void drawCenteredText(Matrix4f matrix, VertexConsumer buffer, String text, int centerX, int y,
            int scale, int color) {
        drawText(matrix, buffer, text, centerX - textWidth(text, scale) / 2, y, scale, color);
    }

    /**
     * Lays glyphs left to right from the top-left pixel (x, y), each font pixel becoming a scale
     * by scale block. Spaces advance 4 * scale; other characters advance glyph width plus one
     * spacing column, which is 8 pixels at scale 2.
     */
    private static void drawText(Matrix4f matrix, VertexConsumer buffer, String text, int x, int y, int scale,
            int color) {
        int cursor = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                cursor += 4 * scale;
                continue;
            }

            String[] glyph = glyph(c);
            for (int gy = 0; gy < glyph.length; gy++) {
                String row = glyph[gy];
                for (int gx = 0; gx < row.length(); gx++) {
                    if (row.charAt(gx) == '#') {
                        fillPixelRect(matrix, buffer, cursor + gx * scale, y + gy * scale, scale, scale, color);
                    }
                }
            }
            cursor += (glyph[0].length() + 1) * scale;
        }
    }

    /**
     * Matches drawText's advance minus the trailing spacing column. "NO ATT" at scale 2 is 5
     * glyphs * 8 + 8 for the space - 2 = 46, and empty text gives 0.
     */
    private static int textWidth(String text, int scale) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            width += (c == ' ' ? 4 : glyph(c)[0].length() + 1) * scale;
        }
        return Math.max(0, width - scale);
    }

    private static void fillPixelRect(Matrix4f matrix, VertexConsumer buffer, int x, int y, int width, int height,
            int color) {
        // Clips to the pixel grid. A rect wholly outside it yields an empty range and is skipped.
        int x1 = Math.max(0, x);
        int y1 = Math.max(0, y);
        int x2 = Math.min(HUD_WIDTH, x + width);
        int y2 = Math.min(HUD_HEIGHT, y + height);
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        drawPlaneQuad(matrix, buffer, pixelToPlaneX(x1), pixelToPlaneY(y1), pixelToPlaneX(x2), pixelToPlaneY(y2), color);
    }

    private static void drawPlaneQuad(Matrix4f matrix, VertexConsumer buffer, float left, float top, float right,
            float bottom, int color) {
        addVertex(matrix, buffer, left, top, color);
        addVertex(matrix, buffer, right, top, color);
        addVertex(matrix, buffer, right, bottom, color);
        addVertex(matrix, buffer, left, bottom, color);
    }

    /**
     * Emits only position and color, with z fixed at Z so everything lies in the plane. Color
     * channels are scaled from 0..255 to 0..1.
     */
    private static void addVertex(Matrix4f matrix, VertexConsumer buffer, float x, float y, int color) {
        buffer.addVertex(matrix, x, y, Z)
                .setColor((color >>> 16 & 0xFF) / 255.0F,
                        (color >>> 8 & 0xFF) / 255.0F,
                        (color & 0xFF) / 255.0F,
                        (color >>> 24 & 0xFF) / 255.0F);
    }

    private static int hudX(double x) {
        return CENTER_X + (int) Math.round(x * PIXELS_PER_UNIT);
    }

    /**
     * Pixel rows grow downward, so positive HUD y is subtracted: hudY(0.74) = 160 - round(142.08)
     * = 18.
     */
    private static int hudY(double y) {
        return CENTER_Y - (int) Math.round(y * PIXELS_PER_UNIT);
    }

    private static float hudToPlaneX(double x) {
        return (float) (x * PIXELS_PER_UNIT * PIXEL_WIDTH);
    }

    private static float hudToPlaneY(double y) {
        return (float) (y * PIXELS_PER_UNIT * PIXEL_HEIGHT);
    }

    private static float pixelToPlaneX(int x) {
        return (x - CENTER_X) * PIXEL_WIDTH;
    }

    /**
     * Row 0 is the top edge of the plane, so y is flipped relative to pixel rows.
     */
    private static float pixelToPlaneY(int y) {
        return (CENTER_Y - y) * PIXEL_HEIGHT;
    }

    /**
     * Applies a standard 2D rotation about the HUD origin, shared with rotateY.
     */
    private static double rotateX(double x, double y, double cos, double sin) {
        return x * cos - y * sin;
    }

    private static double rotateY(double x, double y, double cos, double sin) {
        return x * sin + y * cos;
    }

    /**
     * The result lies in [-180, 180). An input of 180 becomes -180, and -190 becomes 170.
     */
    private static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0D;
        if (wrapped >= 180.0D) {
            wrapped -= 360.0D;
        }
        if (wrapped < -180.0D) {
            wrapped += 360.0D;
        }
        return wrapped;
    }

    /**
     * Headings are first reduced to 0..359, so 360 maps to N and -90 to W.
     */
    private static String cardinalLabel(int heading) {
        return switch (Math.floorMod(heading, 360)) {
            case 0 -> "N";
            case 90 -> "E";
            case 180 -> "S";
            case 270 -> "W";
            default -> "N";
        };
    }

    /**
     * Each channel is masked to 8 bits before shifting, so out-of-range inputs cannot spill into
     * neighbouring channels.
     */
    private static int argb(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24
                | (red & 0xFF) << 16
                | (green & 0xFF) << 8
                | (blue & 0xFF);
    }

    // 3x5 bitmap font; '#' marks a lit pixel, unknown characters render as '?'.
    private static String[] glyph(char c) {
        // Case folding lets lowercase letters reuse these shapes. Every glyph is 3 columns wide,
        // which drawText and textWidth read from row 0, and a new array is built on each call.
        return switch (Character.toUpperCase(c)) {
            case '0' -> new String[] { "###", "# #", "# #", "# #", "###" };
            case '1' -> new String[] { " # ", "## ", " # ", " # ", "###" };
            case '2' -> new String[] { "###", "  #", "###", "#  ", "###" };
            case '3' -> new String[] { "###", "  #", " ##", "  #", "###" };
            case '4' -> new String[] { "# #", "# #", "###", "  #", "  #" };
            case '5' -> new String[] { "###", "#  ", "###", "  #", "###" };
            case '6' -> new String[] { "###", "#  ", "###", "# #", "###" };
            case '7' -> new String[] { "###", "  #", "  #", " # ", " # " };
            case '8' -> new String[] { "###", "# #", "###", "# #", "###" };
            case '9' -> new String[] { "###", "# #", "###", "  #", "###" };
            case '+' -> new String[] { "   ", " # ", "###", " # ", "   " };
            case '-' -> new String[] { "   ", "   ", "###", "   ", "   " };
            case '.' -> new String[] { "   ", "   ", "   ", "   ", " # " };
            case 'A' -> new String[] { " # ", "# #", "###", "# #", "# #" };
            case 'D' -> new String[] { "## ", "# #", "# #", "# #", "## " };
            case 'E' -> new String[] { "###", "#  ", "###", "#  ", "###" };
            case 'N' -> new String[] { "# #", "###", "###", "# #", "# #" };
            case 'O' -> new String[] { "###", "# #", "# #", "# #", "###" };
            case 'P' -> new String[] { "###", "# #", "###", "#  ", "#  " };
            case 'R' -> new String[] { "## ", "# #", "## ", "# #", "# #" };
            case 'S' -> new String[] { "###", "#  ", "###", "  #", "###" };
            case 'T' -> new String[] { "###", " # ", " # ", " # ", " # " };
            case 'W' -> new String[] { "# #", "# #", "###", "###", "# #" };
            case 'Y' -> new String[] { "# #", "# #", " # ", " # ", " # " };
            default -> new String[] { "###", "  #", " ##", "   ", " # " };
        };
    }

    /**
     * Maps the block's facing to the yaw used by projectorMatrix. States without the FACING
     * property fall back to north, giving yaw 0, as do up and down.
     */
    private static float facingYaw(BlockState state) {
        Direction facing = state.hasProperty(HudProjectorBlock.FACING)
                ? state.getValue(HudProjectorBlock.FACING)
                : Direction.NORTH;
        return switch (facing) {
            case NORTH -> 0.0F;
            case EAST -> -90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
    }
}
