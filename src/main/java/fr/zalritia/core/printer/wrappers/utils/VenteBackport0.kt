package fr.zalritia.core.printer.wrappers.utils
