package IxteNix;

public class Start
{
    public static void main(String[] args)
    {
        new Main(args);
    }
}
