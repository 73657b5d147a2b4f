package fr.zalritia.core.GL.SSO;

public class GL_SSO_Bridge {
}
