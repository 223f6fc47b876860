package wt.esi;

public class LoadERPPartSpecificPlantData {
}
