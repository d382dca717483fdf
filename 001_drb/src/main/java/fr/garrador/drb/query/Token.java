package fr.garrador.drb.query;

/**
 * A token of a query, checked while its expressions are built.
 */
public class Token
{
}
