package fr.zalritia.core.model.fidelity.fideliteConsoAdvantage;

public class ConsoArticleAdvantage {
}
