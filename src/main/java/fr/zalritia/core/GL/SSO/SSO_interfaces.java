package fr.zalritia.core.GL.SSO;

public class SSO_interfaces {
}
