package fr.zalritia.commons.graphics.view.ticketPreview;

/** Blank lines of the ticket preview. */
public class ItemJumpDH {
    final int linesToJump;

    public ItemJumpDH(int linesToJump) {
        this.linesToJump = linesToJump;
    }
}
