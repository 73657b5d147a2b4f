package fr.zalritia.core.process;

public class CouponsManagerProcess {
}
