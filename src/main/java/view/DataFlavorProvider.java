/*
 * Supplies the transfer flavor an object offers for data exchange.
 */
package view;

public interface DataFlavorProvider
{
    TransferFlavor getDataFlavor();
}
