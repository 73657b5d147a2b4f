package fr.zalritia.commons.composantView.lineSelection;

import java.util.List;

import fr.zalritia.core.objectTools.LineAndQtes;

/** Receives the lines chosen, with the chosen quantities. */
public interface ILinesSelected {
    void onDone(List<LineAndQtes> lineAndQtes);
}
