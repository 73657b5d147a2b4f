package fr.zalritia.core.process.retourArticle;

public class CheckDelaiRetour {
}
