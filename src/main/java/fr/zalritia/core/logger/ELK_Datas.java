package fr.zalritia.core.logger;

public class ELK_Datas {
}
