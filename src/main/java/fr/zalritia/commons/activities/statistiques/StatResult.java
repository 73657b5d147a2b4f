package fr.zalritia.commons.activities.statistiques;

/**
 * What a statistic found for the period asked.
 */
public abstract class StatResult<T> {
    public abstract T getResult();
}
