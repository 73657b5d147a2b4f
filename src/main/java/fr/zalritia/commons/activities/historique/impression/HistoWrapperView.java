/*
 * Empty package-private class with no fields or methods.
 */
package fr.zalritia.commons.activities.historique.impression;

class HistoWrapperView {

}
