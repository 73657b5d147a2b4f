package fr.zalritia.core.process.retourArticle;

public class RetourUtils {
}
