package fr.zalritia.core.GL.CCM;

public class CCM_CommandeActionFactory {
}
