package fr.garrador.drb.xsd;

/**
 * The attributes of a complex type. Attributes are not modelled: the schemas built and read here
 * only describe elements.
 */
public class XsdAttributeGroup
{
}
