// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.PoseStack: a stack of 2D transforms (translate and
// scale; z is ignored) that GuiGraphics applies to the positions it records.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(1, 1, 0, 0));
    }

    public void pushPose() {
        Pose last = poses.getLast();
        poses.addLast(new Pose(last.scaleX, last.scaleY, last.translateX, last.translateY));
    }

    public void popPose() {
        if (poses.size() <= 1) throw new IllegalStateException("PoseStack underflow: popPose without pushPose");
        poses.removeLast();
    }

    public void translate(float x, float y, float z) {
        Pose p = poses.getLast();
        p.translateX += p.scaleX * x;
        p.translateY += p.scaleY * y;
    }

    public void scale(float x, float y, float z) {
        Pose p = poses.getLast();
        p.scaleX *= x;
        p.scaleY *= y;
    }

    public Pose last() {
        return poses.getLast();
    }

    /** One entry of the stack: screen = scale * local + translate, on each axis. */
    public static final class Pose {
        float scaleX;
        float scaleY;
        float translateX;
        float translateY;

        Pose(float scaleX, float scaleY, float translateX, float translateY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.translateX = translateX;
            this.translateY = translateY;
        }

        public float transformX(float x) {
            return scaleX * x + translateX;
        }

        public float transformY(float y) {
            return scaleY * y + translateY;
        }

        public float scaleX() {
            return scaleX;
        }

        public float scaleY() {
            return scaleY;
        }
    }
}
