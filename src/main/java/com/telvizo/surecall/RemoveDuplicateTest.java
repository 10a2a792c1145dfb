/*
 * Contains an empty entry point and a helper returning a new, empty argument list.
 */
package com.telvizo.surecall;

import java.util.ArrayList;
import java.util.List;

public class RemoveDuplicateTest
{
    public static void main(String[] args)
    {
    }
    
    private static List<String> buildArguments()
    {
        return new ArrayList<String>();
    }
}
