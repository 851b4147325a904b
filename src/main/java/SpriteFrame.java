/*
 * Holds one sprite frame read from a stream: a flags byte, a count of parts whose data is skipped,
 * and draw commands kept as int arrays with the kind in slot 0. draw replays the commands on the
 * shared render context with its origin moved to dx, dy, then restores the origin. getBoundsImage
 * builds an image the size of the frame's Segment on first use, and releaseBounds drops it.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteFrame {
	private int flags;
	private static final FramePart[] EMPTY_PARTS = new FramePart[0];
	private static final int[][] EMPTY_COMMANDS = new int[0][];
	/**
	 * All frames share this output buffer for resolveImage; its two values are copied into the
	 * command at once.
	 */
	private static int[] scratch = new int[2];
	private FramePart[] parts;
	private int[][] commands;
	private ImageCanvas bounds;
	private Segment size;

	/**
	 * When skip is false, parts and commands stay null until load runs, so load must come before
	 * draw, getPartCount or hasAnimations.
	 */
	public SpriteFrame(boolean skip, Segment mesh) {
		if (skip) {
			this.parts = EMPTY_PARTS;
			this.commands = EMPTY_COMMANDS;
		}
		this.size = mesh;
	}

	public final int getFlags() {
		return this.flags;
	}

	public final void load(DataInputStream dis, boolean gray) throws IOException {
		this.flags = dis.read();
		dis.read();
		int j;
		if ((j = dis.read()) == 0) {
			this.parts = EMPTY_PARTS;
		} else {
			this.parts = new FramePart[j];
		}

		int k;
		for (k = 0; k < j; ++k) {
			// The part data is skipped; only an empty part is kept
			dis.read();
			dis.readByte();
			dis.readByte();
			dis.read();
			dis.read();
			this.parts[k] = new FramePart();
		}

		short c;
		if ((c = dis.readShort()) == 0) {
			this.commands = EMPTY_COMMANDS;
		} else {
			this.commands = new int[c][];
		}

		// Command kinds: 1 = image, 9 = animation, anything else = colour fill
		for (k = 0; k < c; ++k) {
			int[] cmd;
			int kind;
			int packed;
			int idx;
			if ((kind = dis.read()) == 1) {
				(cmd = new int[5])[1] = dis.readByte();
				cmd[2] = dis.readByte();
				idx = (packed = dis.read()) >> 4;
				++idx;
				int resId = dis.readInt();
				int off = dis.read();
				Resources.resolveImage(resId, off, packed & 15, idx, gray, scratch);
				cmd[3] = scratch[0];
				cmd[4] = scratch[1];
			} else if (kind == 9) {
				(cmd = new int[5])[1] = dis.readByte();
				cmd[2] = dis.readByte();
				dis.read();
				cmd[4] = Resources.loadAnimation(dis.readInt(), gray);
			} else {
				// Operands are evaluated left to right, so the bytes are read as red, green, blue:
				// 255, 128, 0 gives 0xffff8000.
				int argb = 0xff000000 | dis.read() << 16 | dis.read() << 8 | dis.read();
				(cmd = new int[6])[2] = dis.readByte();
				cmd[3] = dis.readByte();
				cmd[4] = dis.read();
				cmd[5] = dis.read();
				cmd[1] = argb;
			}

			cmd[0] = kind;
			this.commands[k] = cmd;
		}

	}

	public final void draw(int dx, int dy, int dt) {
		RenderContext gc;
		int savedX = (gc = AppUtil.getRenderContext()).getOriginX();
		int savedY = gc.getOriginY();
		gc.setOrigin(dx, dy);
		int n = this.commands.length;

		for (int i = 0; i < n; ++i) {
			int[] cmd;
			int kind;
			if ((kind = (cmd = this.commands[i])[0]) == 1) {
				int cx = cmd[1];
				int cy = cmd[2];
				int res = cmd[3];
				ImageCanvas img = Resources.getImage(res);
				int flags = cmd[4];
				// Only flag bits 0 and 1 reach the transform mask, so flags 7 give mask 3. Anchor
				// 20 is TOP | LEFT.
				int mask = 0;
				if ((flags & 1) != 0) {
					mask = 1;
				}

				if ((flags & 2) != 0) {
					mask |= 2;
				}

				gc.drawImage(img, cx, cy, mask, 20);
			} else {
				if (kind == 9) {
					// The clip test adds dx, dy itself, and the animation is drawn only when its
					// box overlaps the clip.
					int bx = cmd[1] + dx;
					int by = cmd[2] + dy;
					int resx = cmd[4];
					AnimSprite anim = Resources.getAnimation(resx);
					Segment frame
						= anim.getCurrentSprite();
					if (bx - frame.getOriginX() + frame.getWidth() > gc.getClipX()
						&& by - frame.getOriginY() + frame.getHeight() > gc.getClipY()
						&& bx - frame.getOriginX() < gc.getClipX() + gc.getClipWidth()
						&& by - frame.getOriginY() < gc.getClipY() + gc.getClipHeight()) {
						anim.setFrame(0, -2, false);
						anim.advanceOnce(dt);
						anim.drawAt(bx, by);
					}
				} else {
					// In draw, a colour command only sets the colour; its slots 2 to 5 are not
					// used here.
					gc.setColor(cmd[1]);
				}
			}
		}

		gc.setOrigin(savedX, savedY);
	}

	public final int[][] getCommands() {
		return this.commands;
	}

	public final ImageCanvas getBoundsImage() {
		if (this.bounds == null) {
			int w = this.size.getWidth();
			int h = this.size.getHeight();
			this.bounds = new ImageCanvas(w, h);
		}

		return this.bounds;
	}

	public final int getPartCount() {
		return this.parts.length;
	}

	public final boolean hasAnimations() {
		int[][] cmds;
		for (int i = (cmds = this.commands).length; --i >= 0; ) {
			if (cmds[i][0] == 9) {
				return true;
			}
		}

		return false;
	}

	public final void releaseBounds() {
		if (this.bounds != null) {
			this.bounds = null;
		}

	}
}
