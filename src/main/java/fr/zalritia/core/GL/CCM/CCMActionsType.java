package fr.zalritia.core.GL.CCM;

public enum CCMActionsType {
}
